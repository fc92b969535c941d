/*
 * Builds an immutable launch configuration from a JSON body. It reads the required name, token and
 * server host and port. Optional client settings are normalized into fixed forms: the shader flag
 * becomes "on" or "off", the icon scale becomes an int in 50..200, and the icon ids become a
 * sorted comma list with no duplicates.
 */
package app.launcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchConfig {
  public final String name, token, host, vehicleShader, mapIconIds;
  public final int port, mapIconScale;

  /**
   * A missing name, token, server, host or port throws JSONException, while a missing client
   * object only falls back to defaults.
   */
  public LaunchConfig(JSONObject body) throws JSONException {
    name = body.getString("name");
    token = body.getString("token");
    JSONObject server = body.getJSONObject("server");
    host = server.getString("host");
    port = server.getInt("port");
    // Vehicle PC shader: on unless the client block explicitly says "off".
    JSONObject client = body.optJSONObject("client");
    String rawShader = client != null ? client.optString("vehiclePcShader", "") : "";
    vehicleShader = !"off".equalsIgnoreCase(rawShader.trim()) ? "on" : "off";
    // Minimap icon size in percent, clamped to [50,200]; 100 when missing or not a number.
    Object rawScale = client == null ? null : client.opt("mapIconScale");
    double mapIconScaleVal;
    if (rawScale instanceof Number) mapIconScaleVal = ((Number) rawScale).doubleValue();
    else if (rawScale instanceof String && SettingsIniWriter.NUMBER_PATTERN.matcher(((String) rawScale).trim()).matches()) {
      mapIconScaleVal = Double.parseDouble(((String) rawScale).trim());
    } else mapIconScaleVal = Double.NaN;
    // Rounding comes before the clamp, so 149.5 gives 150, 37 gives 50 and "250" gives 200.
    // Infinity is tested separately and gives 100 instead of the clamp's 200.
    mapIconScale = Double.isNaN(mapIconScaleVal) || Double.isInfinite(mapIconScaleVal) ? 100 : (int) Math.max(50, Math.min(200, Math.round(mapIconScaleVal)));
    // Minimap icon ids: keep only digits and commas (at most 255 of them) and rewrite
    // them as a sorted "12,13,18" list of ids 0..63. A number cut off by the cap is dropped.
    String rawBlips = (client != null ? client.optString("mapIconIds", "") : "");
    StringBuilder blipChars = new StringBuilder();
    boolean capped = false;
    for (int bi = 0; bi < rawBlips.length(); bi++) {
      char c = rawBlips.charAt(bi);
      if (c != ',' && (c < '0' || c > '9')) continue;
      // capped is true only when the cut falls inside a number, that is, when both the next kept
      // char and the last kept char are digits.
      if (blipChars.length() == 255) { capped = c != ',' && blipChars.charAt(blipChars.length() - 1) != ','; break; }
      blipChars.append(c);
    }
    int num = -1; long mask = 0;
    for (int bj = 0; bj <= blipChars.length(); bj++) {
      char c = bj < blipChars.length() ? blipChars.charAt(bj) : ',';
      if (c == ',') {
        boolean dropTail = bj == blipChars.length() && capped;
        // The comma added past the end flushes the last number. Empty segments set no bit, and
        // neither do values of 64 or more, since digits saturate at 64 and cannot overflow. So
        // "18,12,,12,99" gives bits 12 and 18.
        if (num >= 0 && num < 64 && !dropTail) mask |= 1L << num;
        num = -1;
      } else num = num < 0 ? c - '0' : Math.min(num * 10 + (c - '0'), 64);
    }
    StringBuilder formatted = new StringBuilder();
    // Scanning the bits upward yields ascending order, and with no bits set the result is an empty
    // string.
    for (int k = 0; k < 64; k++) if ((mask >>> k & 1L) != 0) { if (formatted.length() > 0) formatted.append(','); formatted.append(k); }
    mapIconIds = formatted.toString();
  }
}
