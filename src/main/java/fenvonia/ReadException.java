package fenvonia;

/**
 * Thrown when the reader cannot read a message from the proxy.
 */
public class ReadException extends Exception {

    /**
     * Carries a message only; no cause is chained.
     */
    public ReadException(String msg) {
        super(msg);
    }
}
