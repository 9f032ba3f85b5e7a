/*
 * Checked exception that carries an ErrorInfo, built directly or from a code and message; its
 * exception message is taken from that ErrorInfo's message, and a cause may be attached.
 */
package net.rentebex.daygram.error;

public class DiaryException extends Exception {
    ErrorInfo info;
    
	public ErrorInfo getInfo() {
		return info;
	}

    public DiaryException(ErrorInfo info) {
        this(info, null);
    }
    
    public DiaryException(int code, String message) {
        this(new ErrorInfo(code, message), null);
    }
    
    public DiaryException(ErrorInfo info, Exception e) {
        super(info.getMessage(), e);
        this.info = info;
    }
    
    public DiaryException(int code, String message, Exception e) {
        this(new ErrorInfo(code, message), e);
    }
}
