package rm.com.android.sdk.bid.error;

public class BidException extends RuntimeException {
    private String message;

    public BidException() {
    }

    /**
     * The message is kept only in this field and is not passed to the superclass constructor.
     */
    public BidException(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Returns null when built with the no-argument constructor.
        return message;
    }
}
