/*
 * Turns a DownloadState into display strings: a title chosen by status code, an error text with a
 * fixed fallback, and a version label.
 */
package app.layout;

/** Texts for a game-data state (SetupActivity). */
public final class StatusFormatter {
    public static String formatTitle(DownloadState state) {
        // A local version of 0 or less means no data is installed yet. Statuses 4 and 5 then use
        // their first-download titles instead of their update titles.
        boolean first = state.localVersion <= 0;
        switch (state.status) {
            case 2:
                return "ĐANG KIỂM TRA DỮ LIỆU GAME";
            case 3:
                return "DỮ LIỆU GAME ĐÃ SẴN SÀNG";
            case 4:
                return first ? "CẦN TẢI DỮ LIỆU GAME" : "CÓ BẢN CẬP NHẬT DỮ LIỆU GAME";
            case 5:
                return first ? "ĐANG TẢI DỮ LIỆU GAME" : "ĐANG CẬP NHẬT DỮ LIỆU GAME";
            case 6:
                return "ĐANG CÀI ĐẶT DỮ LIỆU GAME";
            case 7:
                return "ĐÃ TẠM DỪNG";
            case 8:
                return "LỖI TẢI DỮ LIỆU GAME";
            case 9:
                return "CẦN CẬP NHẬT GTA NETWORK";
            // Any status without a case, including 0 and 1, gets this default title.
            default:
                return "ĐANG KIỂM TRA PHIÊN BẢN";
        }
    }

    public static String formatError(DownloadState state) {
        return state.errorMessage != null ? state.errorMessage : "Đã xảy ra lỗi. Hãy thử lại.";
    }

    public static String formatVersion(String version) {
        // Null or empty gives "?". Otherwise "v" is prefixed, so "1.2" becomes "v1.2".
        return version == null || version.isEmpty() ? "?" : "v" + version;
    }
}
