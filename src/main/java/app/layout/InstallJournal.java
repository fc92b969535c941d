/*
 * Holds install state in one of two shapes chosen by the constructor. Built from a File, it is a
 * per-file cache of size, modification time and SHA-256 hash: load reads it, getCachedHash queries
 * it, putEntry and removeEntry edit it, and save writes it back. These methods cast to the File
 * and HashMap shapes and work only on such an instance. Built with no arguments, it is a journal
 * of pending installs and deletions, filled by fromJson and written by toJson, which cast to the
 * list shapes. The cache methods other than the static load synchronize on the instance.
 */
package app.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstallJournal {
    // The journal file when loaded from disk, otherwise the list of pending installs
    public final Serializable file;
    // The cached file entries when loaded from disk, otherwise the list of pending deletions
    public final Object files;
    public String profile;
    public int version;
    public String resourceVersion;
    public String gpu;
    public String abi;

    public InstallJournal(File f) {
        files = new HashMap<String, FileEntry>();
        file = f;
    }

    /**
     * Rejects any version marker other than 1; profile, version, install and delete are required,
     * and a missing one throws JSONException, while resourceVersion, gpu and abi fall back to
     * null.
     */
    public static InstallJournal fromJson(JSONObject o) throws IOException, JSONException {
        InstallJournal s = new InstallJournal();
        if (o.getInt("v") != 1) {
            throw new IOException("unknown journal");
        }
        s.profile = o.getString("profile");
        s.version = o.getInt("version");
        s.resourceVersion = o.optString("resourceVersion", null);
        s.gpu = o.optString("gpu", null);
        s.abi = o.optString("abi", null);
        JSONArray ia = o.getJSONArray("install");
        for (int i = 0; i < ia.length(); i++) {
            JSONObject r = ia.getJSONObject(i);
            String p = r.getString("p");
            String h = r.getString("h");
            // validatePath returns non-null for a rejected path, so a single bad path or non-hex
            // hash fails the whole journal instead of being skipped.
            if (Manifest.validatePath(p) != null || !Manifest.isSha256Hex(h)) {
                throw new IOException("bad journal entry");
            }
            ((ArrayList) s.file).add(new String[]{p, h, Long.toString(r.getLong("s"))});
        }
        JSONArray da = o.getJSONArray("delete");
        for (int i = 0; i < da.length(); i++) {
            String p = da.getString(i);
            if (Manifest.validatePath(p) != null) {
                throw new IOException("bad journal entry");
            }
            ((ArrayList) s.files).add(p);
        }
        return s;
    }

    /**
     * A missing file gives an empty cache with version 0; an IO or JSON error clears the entries
     * and resets version to 0, though strings such as profile read before the failure stay set.
     */
    public static InstallJournal load(File f) {
        InstallJournal s = new InstallJournal(f);
        HashMap<String, FileEntry> m = (HashMap<String, FileEntry>) s.files;
        if (!f.exists()) {
            return s;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            // Sizes the buffer from the file length and reads until it is full or the stream ends,
            // then decodes only the n bytes actually read.
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            JSONObject o = new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
            s.profile = o.optString("profile", null);
            s.version = o.optInt("version", 0);
            s.resourceVersion = o.optString("resourceVersion", null);
            s.gpu = o.optString("gpu", null);
            s.abi = o.optString("abi", null);
            JSONObject filesJson = o.optJSONObject("files");
            if (filesJson != null) {
                for (Iterator<String> it = filesJson.keys(); it.hasNext(); ) {
                    String k = it.next();
                    JSONObject e = filesJson.getJSONObject(k);
                    m.put(k, new FileEntry(e.getLong("s"), e.getLong("m"), e.getString("h")));
                }
            }
        } catch (IOException | JSONException x) {
            m.clear();
            s.version = 0;
        }
        return s;
    }

    public synchronized void removeEntry(String path) {
        ((HashMap) files).remove(path);
    }

    public synchronized void putEntry(String path, File f, String sha256) {
        ((HashMap<String, FileEntry>) files).put(path, new FileEntry(f.length(), f.lastModified(), sha256));
    }

    /**
     * Writes the cache as JSON to a sibling .tmp file, syncs it, then renames it over the journal;
     * if the rename fails, the old file is deleted and the rename retried, and a failure at either
     * step throws. Null strings such as gpu are dropped by JSONObject.put, so they read back as
     * null. The v marker is not written here.
     */
    public synchronized void save() throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("profile", profile);
            o.put("version", version);
            o.put("resourceVersion", resourceVersion);
            o.put("gpu", gpu);
            o.put("abi", abi);
            JSONObject filesJson = new JSONObject();
            for (Map.Entry<String, FileEntry> e : ((HashMap<String, FileEntry>) files).entrySet()) {
                JSONObject r = new JSONObject()
                        .put("s", e.getValue().size)
                        .put("m", e.getValue().lastModified)
                        .put("h", e.getValue().hash);
                filesJson.put(e.getKey(), r);
            }
            o.put("files", filesJson);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File tmp = new File(((File) file).getPath() + ".tmp");
        File p = ((File) file).getParentFile();
        if (p != null && !p.isDirectory() && !p.mkdirs()) {
            throw new IOException("Cannot create " + p);
        }
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo((File) file)) {
            if (!((File) file).delete() || !tmp.renameTo((File) file)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    /**
     * Emits the journal with marker v set to 1 in the shape fromJson reads, turning each install
     * size string back into a long.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray ia = new JSONArray();
        for (String[] r : (ArrayList<String[]>) file) {
            ia.put(new JSONObject().put("p", r[0]).put("h", r[1])
                    .put("s", Long.parseLong(r[2])));
        }
        JSONArray da = new JSONArray();
        for (String p : (ArrayList<String>) files) {
            da.put(p);
        }
        return new JSONObject().put("v", 1).put("profile", profile)
                .put("version", version)
                .put("resourceVersion", resourceVersion)
                .put("gpu", gpu).put("abi", abi)
                .put("install", ia).put("delete", da);
    }

    /**
     * A cached hash counts only while the file is a regular file with the recorded size and
     * modification time; a file rewritten at the same size but with a new timestamp returns null
     * and must be hashed again.
     */
    public synchronized String getCachedHash(File file, String relative) {
        FileEntry entry = ((HashMap<String, FileEntry>) files).get(relative);
        if (entry != null && file.isFile() && entry.size == file.length()
                && entry.lastModified == file.lastModified()) {
            return entry.hash;
        }
        return null;
    }

    /**
     * Journal shape: file holds install entries as path, hash and size as text, and files holds
     * the paths to delete.
     */
    public InstallJournal() {
        file = new ArrayList<String[]>();
        files = new ArrayList<String>();
    }
}
