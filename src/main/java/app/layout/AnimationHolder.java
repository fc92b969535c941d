package app.layout;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A small holder. resolveObjectsBaseUrl gives one value: the base URL the game-data objects are fetched from.
 * The game-folder scan and the foreign-file delete give a pair (first, second), tagged with a kind
 * (14 scan: files and directories, 13 delete: removed and failed paths); files is the first list.
 */
public final class AnimationHolder {
    public final Object value;
    public final Object first;
    public final Object second;
    public final Object files;
    public final int kind;

    public AnimationHolder(Object value) {
        this.value = value;
        this.first = null;
        this.second = null;
        this.files = null;
        this.kind = 0;
    }

    public AnimationHolder(Object first, Object second, int kind) {
        this.value = null;
        this.first = first;
        this.second = second;
        this.files = first;
        this.kind = kind;
    }

    public AnimationHolder(Object first, int kind, Object second) {
        this(first, second, kind);
    }

    /**
     * The launcher config names the objects' base URL under resources.baseUrl; without one the
     * objects are served beside the API.
     */
    public static AnimationHolder resolveObjectsBaseUrl(ApiClient client, String profile) throws IOException {
        JSONObject config = client.request("GET", "/api/launcher/config?platform=android&profile=" + profile, null, null);
        JSONObject resources = config.optJSONObject("resources");
        String base = resources == null ? "" : resources.optString("baseUrl", "");
        if (base.isEmpty()) {
            base = client.resolveUrl("");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new AnimationHolder(base);
    }
}
