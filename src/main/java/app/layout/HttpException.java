package app.layout;

import java.io.IOException;

/**
 * A failed API request. errorCode is the server's error code ("network" and "timeout" when no answer
 * came), statusCode the HTTP status (0 without a response), and the message is the text to show.
 */
public class HttpException extends IOException {
    public final String errorCode;
    public final int statusCode;

    public HttpException(String errorCode, String message, int statusCode) {
        super(message);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    public String userMessage() {
        String message = getMessage();
        if (message != null && !message.isEmpty()) return message;
        return statusCode > 0 ? "Lỗi máy chủ (HTTP " + statusCode + ")." : "Không kết nối được máy chủ.";
    }
}
