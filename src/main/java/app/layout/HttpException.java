package app.layout;

import java.io.IOException;

/**
 * A failed API request. errorCode is the server's error code ("network" and "timeout" when no answer
 * came), statusCode the HTTP status (0 without a response), and the message is the server's text to show,
 * or the cause when no answer came.
 */
public class HttpException extends IOException {
    public final String errorCode;
    public final int statusCode;

    public HttpException(String errorCode, String message, int statusCode) {
        super(message);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    /** The server's own text; without an answer (status 0) the app's, while getMessage keeps the cause. */
    public String userMessage() {
        String message = getMessage();
        if (statusCode > 0 && message != null && !message.isEmpty()) return message;
        return statusCode > 0 ? "Lỗi máy chủ (HTTP " + statusCode + ")." : "Không kết nối được máy chủ.";
    }
}
