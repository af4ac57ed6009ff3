package jpos.kleber;

/**
 * A call to the email verification service failed; the cause tells why (for example a
 * SocketTimeoutException).
 */
public class KleberApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public KleberApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
