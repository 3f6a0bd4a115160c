/*
 * Unchecked exception whose toString returns only the stored message.
 */
package rm.com.android.sdk.bid.error;

public class BidException extends RuntimeException {
    private String message;

    public BidException() {
    }

    public BidException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Returns null when the no-argument constructor was used.
     */
    @Override
    public String toString() {
        return message;
    }
}
