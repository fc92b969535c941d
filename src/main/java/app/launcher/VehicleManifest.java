/*
 * Parses, validates, compares and writes a vehicle manifest. The static helpers check raw map
 * entries, header lines and numbers one at a time and throw ManifestException on bad input.
 * registerFile de-duplicates file specs across vehicles in a shared LinkedHashMap. A built
 * manifest holds its vehicle list, an id index and the file map, all read-only. diffAgainst
 * compares two manifests by vehicle id and file key, and serialize writes the pipe-separated text
 * form with a GNVEH header line.
 */
package app.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.layout.ManifestException;

public final class VehicleManifest {
    public static final Pattern MODEL_FILE_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,64}\\.(dff|txd)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern SHORT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{1,20}$");
    public static final Pattern NAME_PATTERN = Pattern.compile("^[A-Z0-9_]{1,14}$");
    /**
     * Covers 0x20 to 0x7e except 0x7c, so a matching value never contains '|', the field separator
     * that serialize writes.
     */
    public static final Pattern PRINTABLE_PATTERN = Pattern.compile("^[\\x20-\\x7b\\x7d\\x7e]{1,32}$");
    public static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
    public final String title;
    public final String note;
    public final int version;
    public final MemoryPolicy policy;
    public final List<ManifestLink> vehicles;
    public final Map<Integer, ManifestLink> vehiclesById;
    public final Map<String, FileSpec> files;
    public final boolean ranksIrregular;

    public VehicleManifest(String title, String note, int version, MemoryPolicy policy, ArrayList vehicles, LinkedHashMap files,
            boolean ranksIrregular) {
        this.title = title;
        this.note = note;
        this.version = version;
        this.policy = policy;
        // unmodifiableList and unmodifiableMap wrap the passed collections rather than copying
        // them, so a caller that later changes them changes this manifest too.
        this.vehicles = Collections.unmodifiableList(vehicles);
        HashMap ids = new HashMap();
        for (Object item : vehicles) {
            ManifestLink vehicle = (ManifestLink) item;
            // If two vehicles share an id, the later one replaces the earlier here while the list
            // keeps both.
            ids.put(vehicle.id, vehicle);
        }
        this.vehiclesById = Collections.unmodifiableMap(ids);
        this.files = Collections.unmodifiableMap(files);
        this.ranksIrregular = ranksIrregular;
    }

    /**
     * Reads name, size, crc32 and sha256 from one JSON-like map; extension must be lower case
     * because the name is lowercased before the suffix check, e.g. "car.DFF" passes for "dff".
     */
    public static FileSpec parseFileEntry(Object value, String extension) throws ManifestException {
        if (!(value instanceof Map)) {
            throw new ManifestException("bad vehicle file (" + extension + ")");
        }
        Map object = (Map) value;
        String name = object.get("name") instanceof String ? (String) object.get("name") : null;
        String sha256 = object.get("sha256") instanceof String ? (String) object.get("sha256") : "";
        // Checked before the casts below so a missing or fractional size or crc32 gives a
        // ManifestException, not a ClassCastException.
        if (name == null || !isIntegral(object.get("size")) || !isIntegral(object.get("crc32"))) {
            throw new ManifestException("bad vehicle file " + name);
        }
        long size = ((Number) object.get("size")).longValue();
        long crc = ((Number) object.get("crc32")).longValue();
        // Size must be 1 to 33554432 bytes (32 MiB) and crc32 must fit an unsigned 32-bit value, 0
        // to 4294967295.
        if (!MODEL_FILE_PATTERN.matcher(name).matches()
                || !name.toLowerCase(Locale.ROOT).endsWith(".".concat(extension))
                || size <= 0L
                || size > 33554432L
                || crc < 0L
                || crc > 4294967295L
                || !SHA256_PATTERN.matcher(sha256).matches()) {
            throw new ManifestException("bad vehicle file ".concat(name));
        }
        return new FileSpec(name, size, crc, sha256);
    }

    /**
     * Returns the hash field of a GNVEH header, or "" for any malformed input. For example
     * "GNVEH|2|ab12|3|0|7" gives "ab12", since version 2 needs at least six fields and version 1
     * needs exactly four.
     */
    public static String parseHeaderHash(String header) {
        if (header == null) {
            return "";
        }
        // The -1 limit keeps trailing empty fields, so "GNVEH|1|ab||" counts as five parts and is
        // rejected for version 1.
        String[] parts = header.trim().split("\\|", -1);
        if (parts.length < 4 || !"GNVEH".equals(parts[0]) || !SHORT_HASH_PATTERN.matcher(parts[2]).matches()) {
            return "";
        }
        if ("2".equals(parts[1])) {
            return parts.length >= 6 ? parts[2] : "";
        }
        return "1".equals(parts[1]) && parts.length == 4 ? parts[2] : "";
    }

    public static String formatWheelScale(Object value) throws ManifestException {
        if (!(value instanceof Number)) {
            throw new ManifestException("bad wheel scale " + value);
        }
        double scale = ((Number) value).doubleValue();
        // The negated comparisons also reject NaN, which fails every comparison.
        if (!(scale >= 0.2) || !(scale <= 3.0)) {
            throw new ManifestException("bad wheel scale " + scale);
        }
        // Prints four decimals, then strips trailing zeros and restores one after a bare point:
        // 1.5 gives "1.5000" then "1.5", and 2.0 gives "2.0000", "2." and then "2.0".
        return String.format(Locale.ROOT, "%.4f", scale)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", ".0");
    }

    /**
     * Returns fallback for non-integral values, negatives and anything above max, so max is
     * inclusive and 0 is accepted.
     */
    public static long parseLongInRange(Object value, long fallback, long max) {
        if (isIntegral(value)) {
            long number = ((Number) value).longValue();
            if (number >= 0L && number <= max) {
                return number;
            }
        }
        return fallback;
    }

    public static FileSpec registerFile(LinkedHashMap sharedFiles, FileSpec file) throws ManifestException {
        String key = file.key;
        String name = file.path;
        // The first spec stored under a key is kept; later specs with the same key must match its
        // size, crc32 and sha256 or registration fails.
        FileSpec existing = (FileSpec) sharedFiles.get(key);
        if (existing == null) {
            sharedFiles.put(key, file);
            return file;
        }
        if (existing.size != file.size || existing.crc != file.crc || !existing.sha.equals(file.sha)) {
            throw new ManifestException("bad vehicle file ".concat(name));
        }
        // On a match with a different name, the caller's spec is returned but the map keeps the
        // first one.
        return existing.path.equals(name) ? existing : file;
    }

    // Integral numbers, including whole doubles within the exactly representable range.
    public static boolean isIntegral(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return true;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) <= 9007199254740992.0;
        }
        return false;
    }

    /**
     * With no previous manifest, every vehicle counts as added. Otherwise ids are compared both
     * ways, while files are checked only from the old side, so new file keys are not listed.
     * changedFiles holds the old spec.
     */
    public final DiffResult diffAgainst(VehicleManifest old) {
        DiffResult diff = new DiffResult(4);
        if (old == null) {
            for (ManifestLink vehicle : this.vehicles) {
                diff.addedIds.add(Integer.valueOf(vehicle.id));
            }
            return diff;
        }
        for (ManifestLink vehicle : this.vehicles) {
            if (!old.vehiclesById.containsKey(vehicle.id)) {
                diff.addedIds.add(Integer.valueOf(vehicle.id));
            }
        }
        for (ManifestLink vehicle : old.vehicles) {
            if (!this.vehiclesById.containsKey(vehicle.id)) {
                diff.removedIds.add(Integer.valueOf(vehicle.id));
            }
        }
        for (FileSpec file : old.files.values()) {
            FileSpec current = this.files.get(file.key);
            if (current == null) {
                diff.removedFiles.add(file);
            } else if (current.size != file.size || current.crc != file.crc || !current.sha.equals(file.sha)) {
                diff.changedFiles.add(file);
            }
        }
        return diff;
    }

    public final String serialize() {
        StringBuilder out = new StringBuilder(this.vehicles.size() * 160 + 64);
        // An empty title or note is written as "0" so the header keeps a fixed six fields,
        // matching what parseHeaderHash needs for version 2.
        out.append("GNVEH|2|").append(this.title.isEmpty() ? "0" : this.title)
                .append('|').append(this.vehicles.size()).append('|')
                .append(this.note.isEmpty() ? "0" : this.note).append('|').append(this.version).append('\n');
        for (ManifestLink vehicle : this.vehicles) {
            FileSpec vehicleFile = vehicle.model;
            FileSpec textureFile = vehicle.texture;
            // Each vehicle line has fifteen fields. Only names, sizes and crc32s of the two files
            // are written; sha256 values are not.
            out.append("V|").append(vehicle.id).append('|').append(vehicle.baseModel)
                    .append('|').append(vehicle.seats).append('|').append(vehicle.handling)
                    .append('|').append(vehicle.wheelX).append('|').append(vehicle.wheelY)
                    .append('|').append(vehicleFile.path).append('|').append(vehicleFile.size)
                    .append('|').append(vehicleFile.crc).append('|').append(textureFile.path)
                    .append('|').append(textureFile.size).append('|').append(textureFile.crc)
                    .append('|').append(vehicle.name).append('|').append(vehicle.tier)
                    .append('|').append(vehicle.legacy ? 1 : 0).append('\n');
        }
        return out.toString();
    }
}
