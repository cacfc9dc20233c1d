package fenvonia;

/**
 * The logger the communicator writes to when one is given.
 */
public interface LoggerIface {

    void info(Object msg);

    void debug(Object msg);

    void error(Object msg);

    /**
     * Same as error(msg), with the throwable that caused the failure.
     */
    void error(Object msg, Throwable th);
}
