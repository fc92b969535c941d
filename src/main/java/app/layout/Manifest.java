/*
 * Turns a JSON update manifest into an immutable Manifest, or throws ManifestException at the
 * first rule it breaks. parse reads the top-level fields through optWholeNumber, requireString and
 * optChoice. It then walks files, checking each path with validatePath, each hash with
 * isSha256Hex, the chunk count against chunkSize, and uniqueness in exact and lowercased form. The
 * set of shipped paths built in that loop is reused to refuse deletedFiles entries, so files must
 * be parsed before deletions. The lists handed out are unmodifiable, and the signature is only
 * copied out, never verified here.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Manifest {
    /**
     * Compared against the lowercased path with endsWith, so "lib.SO" or "x.Jar" are refused too,
     * while a name ending in "so" without the dot passes.
     */
    public static final String[] EXECUTABLE_EXTENSIONS = {".so", ".dex", ".apk", ".jar", ".odex", ".oat", ".vdex"};

    /**
     * Always 1 or 2 after parse: 0 fails the range check, and anything above 2 throws
     * UnsupportedFormatException.
     */
    public final int format;
    public final String platform;
    public final String profile;
    public final int version;
    /**
     * For format 1 this is derived as "1.0." plus version, so version 7 gives "1.0.7".
     */
    public final String resourceVersion;
    public final int minimumAppVersionCode;
    /**
     * Between 0 and this manifest's own version inclusive, so with version 5 a value of 6 is
     * refused.
     */
    public final int minimumResourceVersion;
    /**
     * Between 1 and 1073741824, in the same unit as file sizes; it sets how many chunk hashes each
     * chunked file must list.
     */
    public final long chunkSize;
    public final List<ManifestFile> files;
    public final List<String> deletedFiles;
    /**
     * Null when the JSON has no signature object; missing signature fields become empty strings.
     */
    public final ManifestSignature signature;

    /**
     * Stores every reference as given without copying; parse passes unmodifiable lists, so other
     * callers must do the same to keep the lists read-only.
     */
    public Manifest(
        int format,
        String platform,
        String profile,
        int version,
        String resourceVersion,
        int minimumAppVersionCode,
        int minimumResourceVersion,
        long chunkSize,
        List<ManifestFile> files,
        List<String> deletedFiles,
        ManifestSignature signature
    ) {
        this.format = format;
        this.platform = platform;
        this.profile = profile;
        this.version = version;
        this.resourceVersion = resourceVersion;
        this.minimumAppVersionCode = minimumAppVersionCode;
        this.minimumResourceVersion = minimumResourceVersion;
        this.chunkSize = chunkSize;
        this.files = files;
        this.deletedFiles = deletedFiles;
        this.signature = signature;
    }

    public static Manifest parse(JSONObject json) throws ManifestException {
        // Absence throws because no fallback is given; the range only excludes negatives, so the
        // equality test below is what pins schema to 1.
        int schema = (int) optWholeNumber(json, "schema", 0, Integer.MAX_VALUE, null);
        if (schema != 1) {
            throw invalid("unsupported schema " + json.opt("schema"));
        }
        // Absent means format 1; formats above 2 are refused by name.
        int format = (int) optWholeNumber(json, "format", 1, Integer.MAX_VALUE, 1L);
        if (format > 2) {
            // Uses its own exception type instead of invalid, so its message lacks the "Invalid
            // manifest:" prefix.
            throw new UnsupportedFormatException("Manifest format " + format + " needs a newer launcher");
        }
        // Format 2 makes platform, resourceVersion and both minimum fields mandatory; format 1
        // fills in defaults for them.
        boolean fmt2 = format >= 2;
        String platform = fmt2
            ? requireString(json, "platform")
            : json.optString("platform", "android");
        if (!"android".equals(platform)) {
            throw invalid("platform " + platform + ", expected android");
        }
        String profile = requireString(json, "profile");
        if (!"full".equals(profile)) {
            throw invalid("profile " + profile + ", expected full");
        }

        int version = (int) optWholeNumber(json, "version", 1, Integer.MAX_VALUE, null);
        String resourceVersion = fmt2 ? requireString(json, "resourceVersion") : "1.0." + version;
        // An alphanumeric first character, then up to 31 of letters, digits, dot, underscore, plus
        // or minus, 32 at most; "1.0.7" passes, ".1" and a 33-character value fail.
        if (!resourceVersion.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,31}")) {
            throw invalid("resourceVersion " + resourceVersion);
        }
        int minimumAppVersionCode = (int) optWholeNumber(json, "minimumAppVersionCode", 0, Integer.MAX_VALUE, fmt2 ? null : 0L);
        int minimumResourceVersion = (int) optWholeNumber(json, "minimumResourceVersion", 0, version, fmt2 ? null : 0L);
        // Read before the file loop because each file's expected chunk count divides by it.
        long chunkSize = optWholeNumber(json, "chunkSize", 1, 1073741824L, null);
        json.opt("notes");

        JSONArray filesJson = json.optJSONArray("files");
        if (filesJson == null) {
            throw invalid("files missing");
        }
        // Bounded before the list is allocated with this length as its capacity.
        if (filesJson.length() > 100000) {
            throw invalid("more than 100000 files");
        }
        ArrayList<ManifestFile> files = new ArrayList<>(filesJson.length());
        // Seen lowercased as well, so that two casings of one path are refused.
        HashSet<String> seen = new HashSet<>();
        HashSet<String> seenCasefolded = new HashSet<>();
        // A long cannot overflow here: 100000 files of at most 4294967296 each sum to about
        // 4.3e14.
        long totalSize = 0;
        for (int index = 0; index < filesJson.length(); index++) {
            JSONObject fileJson = filesJson.optJSONObject(index);
            if (fileJson == null) {
                throw invalid("file " + index + " is not an object");
            }
            String path = requireString(fileJson, "path");
            // validatePath returns null for an acceptable path, otherwise a reason that becomes
            // part of the error message.
            String pathProblem = validatePath(path);
            if (pathProblem != null) {
                throw invalid(path + ": " + pathProblem);
            }
            // Executable code is never accepted as game data.
            String lowerPath = path.toLowerCase(Locale.ROOT);
            for (String extension : EXECUTABLE_EXTENSIONS) {
                if (lowerPath.endsWith(extension)) {
                    throw invalid(path + ": executable code is never part of game data");
                }
            }
            // Inclusive upper bound of 4294967296, which is 2^32.
            long size = optWholeNumber(fileJson, "size", 0, 4294967296L, null);
            String sha256 = requireString(fileJson, "sha256");
            if (!isSha256Hex(sha256)) {
                throw invalid(path + ": sha256 is not 64 lowercase hex digits");
            }
            // gpu, abi and mode each come back null when absent or JSON null; any other value
            // outside the listed choices throws.
            String gpu = optChoice(fileJson, "gpu", "dxt", "etc", "pvr");
            String abi = optChoice(fileJson, "abi", "arm32", "arm64");
            // The empty string is an allowed mode, and an absent mode is also stored as "" when
            // the file is built.
            String mode = optChoice(fileJson, "mode", "", "once");

            List<String> chunks = Collections.emptyList();
            Object chunksValue = fileJson.opt("chunks");
            // Without a chunks list the file keeps the shared empty list, so its chunks are never
            // null.
            if (chunksValue != null && chunksValue != JSONObject.NULL) {
                if (!(chunksValue instanceof JSONArray)) {
                    throw invalid(path + ": chunks is not a list");
                }
                JSONArray chunksJson = (JSONArray) chunksValue;
                // Ceiling division: size 2500 with chunkSize 1000 needs 3 hashes, size 1000 needs
                // 1, and size 0 needs none.
                long expectedChunks = (size + chunkSize - 1) / chunkSize;
                if (chunksJson.length() != expectedChunks) {
                    throw invalid(path + ": " + chunksJson.length()
                        + " chunks, expected " + expectedChunks);
                }
                ArrayList<String> parsedChunks = new ArrayList<>(chunksJson.length());
                for (int i = 0; i < chunksJson.length(); i++) {
                    Object hash = chunksJson.opt(i);
                    // A number, or hex with uppercase letters, counts as not a SHA-256.
                    if (!(hash instanceof String) || !isSha256Hex((String) hash)) {
                        throw invalid(path + ": chunk " + i + " is not a SHA-256");
                    }
                    parsedChunks.add((String) hash);
                }
                chunks = Collections.unmodifiableList(parsedChunks);
            }

            ManifestFile file = new ManifestFile(path, size, sha256, gpu, abi, mode == null ? "" : mode, chunks);
            // The exact check runs first so an identical path gets the duplicate message;
            // "Data/a.txt" after "data/a.txt" passes it and fails the lowercase check next.
            if (!seen.add(path)) {
                throw invalid("duplicate path " + path);
            }
            if (!seenCasefolded.add(path.toLowerCase(Locale.ROOT))) {
                throw invalid("two paths differ only in letter case: " + path);
            }
            files.add(file);
            totalSize += size;
        }
        // fileCount and totalSize are optional cross-checks; when present they must equal the
        // counted values, and an out-of-range value throws before any comparison.
        if (json.has("fileCount")
            && optWholeNumber(json, "fileCount", 0, 100000L, null) != files.size()) {
            throw invalid("fileCount does not match");
        }
        if (json.has("totalSize")
            && optWholeNumber(json, "totalSize", 0, Long.MAX_VALUE, null) != totalSize) {
            throw invalid("totalSize does not match");
        }

        // Optional; when absent nothing is removed.
        ArrayList<String> deletedFiles = new ArrayList<>();
        Object deletedValue = json.opt("deletedFiles");
        if (deletedValue != null && deletedValue != JSONObject.NULL) {
            if (!(deletedValue instanceof JSONArray)) {
                throw invalid("deletedFiles is not a list");
            }
            JSONArray deletedJson = (JSONArray) deletedValue;
            if (deletedJson.length() > 100000) {
                throw invalid("more than 100000 deleted files");
            }
            // Catches repeats within deletedFiles by exact comparison only; unlike files, there is
            // no lowercased set here.
            HashSet<String> deletedSeen = new HashSet<>();
            for (int index = 0; index < deletedJson.length(); index++) {
                Object pathValue = deletedJson.opt(index);
                if (!(pathValue instanceof String)) {
                    throw invalid("deletedFiles " + index + " is not a path");
                }
                String path = (String) pathValue;
                // Deleted paths get the same path rules as shipped ones, but not the
                // executable-extension check.
                String pathProblem = validatePath(path);
                if (pathProblem != null) {
                    throw invalid("deletedFiles " + path + ": " + pathProblem);
                }
                // A path may not be both shipped and deleted, in any letter case.
                if (seenCasefolded.contains(path.toLowerCase(Locale.ROOT))) {
                    throw invalid("deletedFiles lists a file the manifest ships: " + path);
                }
                if (!deletedSeen.add(path)) {
                    throw invalid("deletedFiles lists " + path + " twice");
                }
                deletedFiles.add(path);
            }
        }

        // optJSONObject gives null when signature is absent or not an object, so either case
        // leaves the manifest without a signature.
        JSONObject signatureJson = json.optJSONObject("signature");
        ManifestSignature signature = signatureJson == null ? null : new ManifestSignature(
            signatureJson.optString("alg", ""),
            signatureJson.optString("keyId", ""),
            signatureJson.optString("value", "")
        );

        return new Manifest(
            format,
            platform,
            profile,
            version,
            resourceVersion,
            minimumAppVersionCode,
            minimumResourceVersion,
            chunkSize,
            Collections.unmodifiableList(files),
            Collections.unmodifiableList(deletedFiles),
            signature
        );
    }

    /**
     * Returns null for an acceptable relative path, else a reason; checks run in order (emptiness,
     * length, leading slash, characters, segments, reserved first segment) and the first failure
     * is reported.
     */
    public static String validatePath(String path) {
        if (path == null || path.isEmpty()) {
            return "empty path";
        }
        // Counts UTF-16 chars: 240 passes, 241 fails.
        if (path.length() > 240) {
            return "longer than 240 characters";
        }
        if (path.charAt(0) == '/') {
            return "absolute path";
        }
        for (int index = 0; index < path.length(); index++) {
            char value = path.charAt(index);
            // Only ASCII letters, digits and the listed punctuation pass, so a backslash, a colon
            // or "é" fail, the last reported as U+00E9.
            boolean allowed = (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z')
                || (value >= '0' && value <= '9')
                || " ._-+()[]@#,'!~/".indexOf(value) >= 0;
            if (!allowed) {
                return "character not allowed: U+" + String.format(Locale.US, "%04X", (int) value);
            }
        }
        // Limit -1 keeps trailing empty strings, so "a/" splits to "a" and "" and is refused just
        // like "a//b".
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return "empty, \".\" or \"..\" segment";
            }
        }
        // The updater's own folder is off limits.
        if (segments[0].equalsIgnoreCase(".gtanet")) {
            return "inside .gtanet/ (the updater folder)";
        }
        return null;
    }

    /**
     * True only for exactly 64 characters from 0-9 and a-f; null, uppercase hex or 63 characters
     * give false.
     */
    public static boolean isSha256Hex(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int index = 0; index < 64; index++) {
            char character = value.charAt(index);
            if (!((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the matching allowed value, null when the key is absent or JSON null, and throws for
     * anything else including non-strings, e.g. gpu "abc" is not one of dxt/etc/pvr.
     */
    public static String optChoice(JSONObject json, String key, String... allowed) throws ManifestException {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            for (String candidate : allowed) {
                if (candidate.equals(value)) {
                    return candidate;
                }
            }
        }
        StringBuilder message = new StringBuilder(key).append(" \"").append(value).append("\" is not one of ");
        StringBuilder options = new StringBuilder();
        // Choices are joined with slashes, so an empty choice shows up as a leading slash, as in
        // "/once".
        if (allowed.length > 0) {
            options.append(allowed[0]);
            for (int i = 1; i < allowed.length; i++) {
                options.append('/').append(allowed[i]);
            }
        }
        throw invalid(message.append(options).toString());
    }

    /**
     * Absent or JSON null yields fallback, or throws when fallback is null; both bounds are
     * inclusive.
     */
    public static long optWholeNumber(JSONObject json, String key, long minimum, long maximum, Long fallback) throws ManifestException {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            if (fallback != null) {
                return fallback;
            }
            throw invalid(key + " missing");
        }
        if (!(value instanceof Number)) {
            throw invalid(key + " is not a number");
        }
        Number number = (Number) value;
        long result = number.longValue();
        // Rejects fractions by comparing the double value with the truncated long: 2.5 becomes 2
        // and fails, 3.0 becomes 3 and passes.
        if (number.doubleValue() != (double) result) {
            throw invalid(key + " is not a whole number");
        }
        if (result < minimum || result > maximum) {
            throw invalid(key + " " + result + " out of range");
        }
        return result;
    }

    /**
     * A number, boolean or JSON null under the key is reported as missing; an empty string is
     * accepted.
     */
    public static String requireString(JSONObject json, String key) throws ManifestException {
        Object value = json.opt(key);
        if (!(value instanceof String)) {
            throw invalid(key + " missing");
        }
        return (String) value;
    }

    /**
     * Returns rather than throws, so call sites write "throw invalid(...)" and the compiler treats
     * the branch as ending there.
     */
    public static ManifestException invalid(String message) {
        return new ManifestException("Invalid manifest: " + message);
    }
}
