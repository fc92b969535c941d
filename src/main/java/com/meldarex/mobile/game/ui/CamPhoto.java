package com.meldarex.mobile.game.ui;

import java.nio.ByteBuffer;

/**
 * The phone camera's names and its photo container. The container, sent as
 * application/x-gn-photo, is: the 4 ASCII bytes "GNPH", a version byte (1), the main JPEG's length
 * and the thumbnail's length as big-endian 32-bit integers (0 for no thumbnail), then the main JPEG
 * and the thumbnail JPEG.
 */
final class CamPhoto {
    private static final byte[] MAGIC = {'G', 'N', 'P', 'H'};
    private static final int VERSION = 1;
    /** Largest main JPEG accepted without trying a lower quality. */
    private static final int MAX_MAIN_BYTES = 400 * 1024;
    private static final int MIN_QUALITY = 50;
    private static final int QUALITY_STEP = 10;
    /** The only upload address the page may name, under the UI base URL. */
    private static final String UPLOAD_PATH = "/api/phone/cam/upload?";

    private CamPhoto() {
    }

    /** 1 = start, 2 = stop; 0 for a name the camera does not know. */
    static int op(String what) {
        if ("start".equals(what)) return 1;
        if ("stop".equals(what)) return 2;
        return 0;
    }

    static boolean isUploadUrl(String url, String baseUrl) {
        return XShot.isUploadUrl(url) && url.startsWith(baseUrl + UPLOAD_PATH);
    }

    /**
     * The quality to try next for a main JPEG of the given size made at quality used, or 0 to keep
     * these bytes: small enough, or already at the lowest quality.
     */
    static int nextMainQuality(int used, int bytes) {
        if (bytes <= MAX_MAIN_BYTES || used <= MIN_QUALITY) return 0;
        return Math.max(MIN_QUALITY, used - QUALITY_STEP);
    }

    /** Null when the main bytes are no JPEG; a thumbnail that is no JPEG is left out. */
    static byte[] container(byte[] main, byte[] thumb) {
        if (!isJpeg(main)) return null;
        byte[] t = isJpeg(thumb) ? thumb : new byte[0];
        return ByteBuffer.allocate(MAGIC.length + 1 + 8 + main.length + t.length)
                .put(MAGIC).put((byte) VERSION).putInt(main.length).putInt(t.length)
                .put(main).put(t).array();
    }

    /** The text for a server's refusal code, or "" for a code it does not know. */
    static String reason(String serverError) {
        switch (serverError == null ? "" : serverError) {
            case "bad_photo":
                return "Ảnh không hợp lệ.";
            case "too_large":
                return "Ảnh quá lớn.";
            default:
                return "";
        }
    }

    private static boolean isJpeg(byte[] b) {
        return b != null && b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
    }
}
