package net.rentebex.daygram.error;

/**
 * An error's message, which becomes DiaryException's own message; nothing reads the code.
 */
public class ErrorInfo {
    private final String message;

    public ErrorInfo(int code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
