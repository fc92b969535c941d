package app.layout;

import java.io.IOException;

import org.json.JSONObject;

/** Holds one resolved value; resolveApk gives the base URL the game-data objects are fetched from. */
public final class AnimationHolder {
    public final Object value;

    public AnimationHolder(Object value) {
        this.value = value;
    }

    /**
     * The launcher config names the objects' base URL under resources.baseUrl; without one the
     * objects are served beside the API.
     */
    public static AnimationHolder resolveApk(ApiClient client, String profile) throws IOException {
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
