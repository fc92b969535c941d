/*
 * Scans a game folder into sorted lists of files and directories, leaving out protected and
 * excluded content. scanGameFiles walks the canonical root with an explicit stack and matches
 * lowercase '/'-separated relative paths, so protected sets must hold lowercase entries.
 * resolveSafe maps a relative path to a File under the folder, or returns null if the path is
 * malformed.
 */
package app.layout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class GameFiles {

	public static final String[] gameDirNames = {
			".gtanet", "crash", "apk", "dornevio/models", "dornevio/vehicles",
			"dornevio/native", "crashhandler", "storage"
	};

	public static final HashSet protectedFiles = new HashSet(Arrays.asList(new String[]{
			"launcher.log", "launcher.log.1", "samp_log.txt", "samp_log.old.txt", "chat_log.txt", "samp/svlog.txt", "scache.txt", "scache_small.txt",
			"scache_small_low.txt", "samp/settings.ini", "samp/controls.ini", "samp/controls_state.ini", "samp/controls_defaults.ini",
			"samp/favorites.json", "dornevio/bench-result.txt", "gta_sa.set", "gtasatelem.set", "gtacloudsave.set", "keyboardmappings.cfg", "gta3.ini"
	}));

	public static final Pattern modelsTestPattern = Pattern.compile("^gtanetwork/models-test-[^/]+(/.*)?$");

	public static final Pattern[] excludePatterns = {
			Pattern.compile("\\.part$"),
			Pattern.compile("\\.tmp$"),
			Pattern.compile("\\.log(\\.\\d+)?$"),
			Pattern.compile("\\.bak$"),
			Pattern.compile("^gtasa[a-z]*\\d*(\\.b)?$")
	};

	/**
	 * Rejects empty, absolute or backslash paths and any empty, '.' or '..' segment; split with
	 * limit -1 keeps trailing empty segments, so 'a/' and 'a//b' give null while 'a/b' gives
	 * gameDir/a/b.
	 */
	public static File resolveSafe(File gameDir, String relPath) {
		if (relPath.isEmpty() || relPath.startsWith("/") || relPath.indexOf('\\') >= 0) return null;
		for (String part : relPath.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
		}
		return new File(gameDir, relPath);
	}

	/**
	 * Expects a lowercased relative path; 'crash' and 'crash/x' match but 'crashes' does not,
	 * because a name counts only when it is exact or followed by '/'.
	 */
	public static boolean isProtectedPath(String lower) {
		for (int i = 0; i < gameDirNames.length; i++) {
			if (lower.equals(gameDirNames[i]) || lower.startsWith(gameDirNames[i] + "/")) return true;
		}
		return modelsTestPattern.matcher(lower).matches();
	}

	public static AnimationHolder scanGameFiles(File gameDir, HashSet serverProtected) throws IOException {
		File gameDirCanon = gameDir.getCanonicalFile();
		// Collects every ancestor directory of each protected entry, and the '/-' suffix makes
		// each game directory name an ancestor too. 'dornevio/models/-' adds 'dornevio/models'
		// then 'dornevio'; a later 'dornevio/vehicles/-' adds 'dornevio/vehicles' and stops at
		// 'dornevio', which is already present along with its ancestors.
		HashSet dirsWithProtectedDescendants = new HashSet();
		ArrayList protectedList = new ArrayList(serverProtected);
		for (int i = 0; i < gameDirNames.length; i++) protectedList.add(gameDirNames[i] + "/-");
		for (int i = 0, size = protectedList.size(); i < size; i++) {
			String entry = (String) protectedList.get(i);
			for (int slash = entry.lastIndexOf('/'); slash > 0; slash = entry.lastIndexOf('/', slash - 1)) {
				if (!dirsWithProtectedDescendants.add(entry = entry.substring(0, slash))) break;
			}
		}

		ArrayList files = new ArrayList();
		ArrayList dirs = new ArrayList();
		ArrayDeque stack = new ArrayDeque();
		// Each stack item pairs a relative prefix with a canonical absolute path. Only an
		// unlistable root throws; subfolders that cannot be listed are skipped.
		stack.push(new String[]{"", gameDirCanon.getPath()});

		while (!stack.isEmpty()) {
			String[] top = (String[]) stack.pop();
			String prefix = top[0];
			String dirPath = top[1];
			File[] children = new File(dirPath).listFiles();
			if (children == null) {
				if (prefix.isEmpty()) throw new IOException("không đọc được thư mục game");
				continue;
			}
			for (File child : children) {
				String rel = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
				String lowerRel = rel.toLowerCase(Locale.ROOT);
				if (child.isDirectory()) {
					if (isProtectedPath(lowerRel)) continue;
					String canon = child.getCanonicalPath();
					String expected = dirPath + File.separator + child.getName();
					// A directory whose canonical path differs from parent path plus name
					// (compared ignoring case), such as a link, is recorded as a size-0 entry
					// flagged true and is not entered.
					if (!canon.equalsIgnoreCase(expected)) {
						files.add(new FileEntry(rel, 0L, true));
					} else {
						// Directories that hold protected entries are still walked but kept out of
						// dirs.
						if (!dirsWithProtectedDescendants.contains(lowerRel)) dirs.add(rel);
						stack.push(new String[]{rel, canon});
					}
					continue;
				}
				if (serverProtected.contains(lowerRel)) continue;
				if (protectedFiles.contains(lowerRel)) continue;
				if (isProtectedPath(lowerRel)) continue;
				boolean excluded = false;
				// find() lets the suffix patterns match at the end of any path, so 'x.log.2' is
				// excluded. The anchored gtasa pattern matches only top-level names such as
				// 'gtasa12.b'.
				for (int i = 0, patternLen = excludePatterns.length; i < patternLen; i++) {
					if (excludePatterns[i].matcher(lowerRel).find()) {
						excluded = true;
						break;
					}
				}
				if (excluded) continue;
				files.add(new FileEntry(rel, child.length(), false));
			}
		}

		Collections.sort(files, new ByteArrayComparator(2));
		Collections.sort(dirs, new ByteArrayComparator(3));
		return new AnimationHolder(files, dirs, 14);
	}
}
