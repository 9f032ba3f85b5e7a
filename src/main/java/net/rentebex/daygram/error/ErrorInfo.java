package net.rentebex.daygram.error;

/**
 * A code and a message; the message becomes DiaryException's own message.
 */
public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
