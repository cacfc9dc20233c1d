package fenvonia;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

/**
 * Implemented by the user of the communicator: executes the incoming commands
 * and tells which log levels are switched on.
 */
public interface CommanderIface {

    /**
     * These two checks report which log levels the implementer has switched on; they do not tell
     * whether a logger was given.
     */
    boolean isInfoEnabled();

    boolean isDebugEnabled();

    /**
     * Executes a command; a non-null response is sent back to the proxy.
     */
    ResponseObject handleCommand(CommandObject command);

    /**
     * Called when the proxy stops the command of the given asynch type id (-1 for all).
     */
    void handleStop(int stopCode);
}
