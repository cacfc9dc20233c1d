package fenvonia;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;
import fenvonia.objects.Utils;

/**
 * A class designed for executing the incoming commands.
 *
 */
public class Exec implements Runnable{
    private CommanderIface commander;
    private Writer writer;
    private CommandObject command;
    private Log logger;

    public Exec(CommanderIface commander,Writer writer, CommandObject command, Log logger) {
        this.commander=commander;
        this.writer=writer;
        this.command=command;
        this.logger=logger;
    }

    /**
     * Runs on its own thread, one per command. The reader raised the exec-thread counter before
     * starting this thread, so the finally block must lower it on every path, including the early
     * returns below.
     */
    public void run() {

        long tStart = System.currentTimeMillis();

        // Try to execute and get the response
        try{

            ResponseObject respObj;
            try{
                respObj = commander.handleCommand(command);
                // A null response means nothing is sent back; the command is only logged.
                if(respObj == null){
                    logger.info(new StringBuffer("Command executor response was null for: ").append(Utils.prettyCommand(command)).toString());
                    return;
                }

                // queue the non-null response for the writer
                writer.addToQueue(respObj, command.getAsynchTypeId());
            }catch(Throwable t){
                // Throwable is caught so a failing handler only ends this thread; no response is
                // queued for the command.
                logger.error(new StringBuffer("in CommandExecutor command failed ").append(t).toString(), t);
                return;
            }

        }finally{
            long tExecution = System.currentTimeMillis() - tStart;
            logger.info(new StringBuffer("{EXEC} command executed in ").append(tExecution).append(" ms.").toString());

           // thread will finish working now, it is time to decrease the counters
            StbSocketCommunicatorInternal.notifyExecThreadExited();
        }
    }
}
