package fenvonia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * The flag below is static, so switching it through one Log instance changes the routing for
     * every instance.
     */
    private static SimpleDateFormat DF = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss]");
    private static String MYMARK = "[STBPROXY] ";
    private static boolean isMyLoggingInternal = false; // if enabled, log messages are sent through the writer queue instead of the local logger (see StbSocketCommunicatorInternal.addToQueueInternal)
    /**
     * Indexed by the Level values, so the order here must stay ERROR, INFO, DEBUG.
     */
    private static final String [] levelDescr = new String[]{" [ERROR] "," [INFO ] "," [DEBUG] "};

    private CommanderIface commander;
    private LoggerIface iface;

    class Level{
        public static final int ERROR = 0;
        public static final int INFO = 1;
        public static final int DEBUG = 2;
    }

    /**
     * Constructs an instance of Log
     */
    public Log(CommanderIface commander, LoggerIface iface){
        this.commander = commander;
        this.iface = iface;
    }

    /**
     * Logs given message in INFO log level. No message will be logged
     * if the switch of the INFO actually returns false
     *
     * @param msg Message to be logged
     */
    void info(String msg){
        log(msg, Level.INFO, null);
    }

    /**
     * Logs given message in DEBUG log level. No message will be logged
     * if the switch of the DEBUG actually returns false
     *
     * @param msg Message to be logged
     */
    void debug(String msg){
        log(msg, Level.DEBUG, null);
    }

    /**
     * Logs given message in ERROR log level.
     *
     * @param msg Message to be logged
     */
    void error(String msg){
        log(msg, Level.ERROR, null);
    }

    /**
     * Logs given message with Throwable in ERROR log level.
     *
     * @param msg Message to be logged
     */
    void error(String msg, Throwable th){
        log(msg, Level.ERROR, th);
    }

    /**
     * Sets the value for in-memory internal logging
     *
     * @param enabled in-memory logging is enabled or not
     */
    public void setStateForInternalLogging(boolean enabled){
        isMyLoggingInternal = enabled;
    }

    /**
     * Routes a message to one of three sinks: the writer queue when internal logging is on,
     * standard error when no LoggerIface was given, otherwise the LoggerIface. ERROR always passes
     * the level check. commander must be non-null for INFO and DEBUG.
     */
    private void log(String msg, int lev, Throwable th){

        // no message will be logged if the switch for logging returns false
        // Also, there is no check for Level.ERROR as it is always logged
        if((lev == Level.INFO && !commander.isInfoEnabled())
           ||
           (lev == Level.DEBUG && !commander.isDebugEnabled())){
            return;
        }

        Calendar c = Calendar.getInstance(Locale.getDefault());
        Date date = c.getTime();
        String eventMark = ""; // mark the event with 'I'
        if(isMyLoggingInternal){
            eventMark = "[I] ";
        }
        // With no LoggerIface the mark becomes "[o] " even when internal logging is on.
        if(iface == null){
            eventMark = "[o] ";
        }

        // do the actual logging
        if(isMyLoggingInternal){
            // Internal lines carry their own timestamp and level text because they leave the
            // process as plain strings. A stack trace follows as a separate message.
            StbSocketCommunicatorInternal.addToQueueInternal(new StringBuffer().append(DF.format(date)).append(levelDescr[lev]).append(MYMARK).append(eventMark).append(msg).toString());
            if(th != null){
                StbSocketCommunicatorInternal.addToQueueInternal(stackTraceAsString(th));
            }
        }else if(iface == null){
            System.err.println(new StringBuffer().append(DF.format(date)).append(levelDescr[lev]).append(MYMARK).append(eventMark).append(msg).toString());
            if(th != null){
                th.printStackTrace();
            }
        }else{
            // The LoggerIface gets no timestamp or level text, only the mark.
            if(lev == Level.INFO){
                iface.info(new StringBuffer(MYMARK).append(msg).toString());
            }else if(lev == Level.DEBUG){
                iface.debug(new StringBuffer(MYMARK).append(msg).toString());
            }else if(lev == Level.ERROR){
                iface.error(new StringBuffer(MYMARK).append(msg).toString());
                if(th != null){
                    iface.error(new StringBuffer(MYMARK).append(msg).toString(), th);
                }
            }
        }
    }

    /**
     * Returns the whole trace, causes included, as one string. The StringWriter holds no resource,
     * so nothing needs closing.
     */
    public static String stackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
