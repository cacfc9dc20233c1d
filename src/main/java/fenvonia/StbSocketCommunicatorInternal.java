/*
 * Runs the client side of a length-framed socket link to the proxy. A reader thread connects,
 * sends an initial response and a ping, then loops reading 4-byte big-endian length headers and
 * serialized CommandObject bodies. Most commands go to a new Exec thread whose response lands in
 * the shared Writer queue; a few control words are handled inline, and a pong header wakes the
 * PingThread. The writer, ping and reader threads share the socket streams, the stop flag and the
 * state byte. When a read fails, or the writer reports a problem and the socket is closed, the
 * reader closes everything, calls handleStop and reconnects every 5 s until it succeeds.
 */
package fenvonia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;
import fenvonia.objects.Utils;

/**
 * A wrapper to readers and writers induced by a given socket.
 * <br><br>The Socket, the DataInputStream and the DataOutputStream objects can and should be used only
 * inside the communicator.
 *
 */
public class StbSocketCommunicatorInternal extends Thread{

    public static final byte STATE_DISCONNECTED              = 1;
    public static final byte STATE_CONNECTED                 = 2;
    public static final byte STATE_ESTABLISHING_CONNECTION   = 3;
    public static final byte STATE_WRITER_HAS_PROBLEM        = 4;


    private Socket           sock           = null;
    private String           ip             = null;
    private int              port           = 0;
    private DataInputStream  dataIn         = null;
    private DataOutputStream out            = null;
    private CommandObject    lastCommand    = null;
    private boolean          stop           = false;
    private boolean          isConnectionActive = false;
    /**
     * Read timeout in ms, 10*60*1000 = 600000. It reaches a socket only when establishConnection
     * creates one, and half of it is the ping interval.
     */
    private int              rTimeout           = 10*60*1000;

    /**
     * Built with the initial rTimeout, so the ping interval starts at 300000 ms until
     * setReadTimeOut changes it.
     */
    private PingThread         ping           = new PingThread(rTimeout/2);
    /**
     * Written by the reader thread and by writerProblem; holds one of the STATE_ constants.
     */
    public  byte               state          = STATE_DISCONNECTED;

    Log log;

    /**
     * Static, so the static addToQueueInternal can read it to label internally queued log
     * messages.
     */
    private static ResponseObject initResponse = null;
    private CommanderIface commanderIface = null;
    /**
     * Static writer shared by the reader, the ping thread, Exec threads and addToQueueInternal.
     */
    private static Writer writerThread = null;

    private static Object execThreadsCounterLock = new Object();
    /**
     * Number of live Exec threads; it is changed only while holding execThreadsCounterLock.
     */
    private static int countExecthreads          = 0;

    /**
     * Largest accepted command body: 1024*256 = 262144 bytes.
     */
    private static int MAX_INCOMING_BYTES        = 1024 * 256;

    /**
     * Constructor preventing a direct call.
     */
    StbSocketCommunicatorInternal(String ip, int port, ResponseObject r, CommanderIface commander, LoggerIface logger)
    {
        if(commander == null){
            throw new IllegalArgumentException("CommanderIface argument can not be null");
        }
        this.ip   = ip;
        this.port = port;

        // r must be non-null, because setObject is called on it. It is sent as the first message
        // of every connection.
        initResponse = r;
        initResponse.setObject("connInit");
        setName("_STBPROXY_main_reader_thread");

        log = new Log(commander, logger);

        // create the writer thread
        writerThread = new Writer(1000, 30000, log);

        commanderIface = commander;
    }

    public synchronized void setStbId(String bid)
    {
        // Changes the box id inside the initial response, so the new id goes out with the next
        // connection's handshake.
        initResponse.setStbId(bid);
    }

    /**
     * Sends a complex message to the writer thread which handles the queue
     * of objects to be forwarded to the Proxy.
     */
    public synchronized void sendResponse(ResponseObject resp, int typeId){

        try{
            // Only queues the response; the Writer thread does the socket write, so this returns
            // before anything is sent, and a failure to queue is only logged.
            writerThread.addToQueue(resp, typeId);
        }
        catch(Throwable th){
            log.error("sendResponse() adding to queue ", th);
        }
    }

    /**
     * Writes the given response directly to the current output stream,
     * prefixed with its length.
     */
    private boolean sendResponseFresh(ResponseObject resp, int typeId){

        boolean isOk = false;

        try{
         // let's try to send, no matter what
            resp.setAsynchTypeId(typeId);

            // Frame is a 4-byte big-endian length followed by the serialized bytes; e.g. a
            // 120-byte object goes out as {0,0,0,120} followed by it, 124 bytes in all.
            byte []objByte = Utilities.transformObjectIntoBytes(resp);
            byte []intByte = Utilities.getIntToBytes(objByte.length);
            byte []res = Utilities.mergeByteArrays(intByte, objByte);
            // Locking on the stream keeps this write from interleaving with any other code that
            // also locks on out.
            synchronized(out){
                out.write(res);
                out.flush();
                isOk = true;
            }
        }catch(Throwable t){
            log.error(new StringBuffer("Sending response with fresh socket : ").append(t).toString());
            isOk = false;
        }

        return isOk;
    }

    private boolean initialPingPong(){
        boolean ok = false;
        try{
            // The handshake sends the initial response with type -1; if that send fails, no ping
            // is sent and false is returned.
            if(!sendResponseFresh(initResponse, -1)){
                log.debug("Failed to initialize");
            }else{
                log.debug(new StringBuffer("In initial Ping-Pong for  ").append(getName()).append(" after sending STB ID").toString());

                long tPingStarted = System.currentTimeMillis();
                // A bare 4-byte ping header with no body follows the initial response.
                out.write(new byte[]{-1, -1, -1, -4});
                out.flush();

                byte[] h = new byte[4];
                log.debug(new StringBuffer("In initial Ping-Pong for  ").append(getName()).append(" waiting for PONG").toString());
                // Blocks until four bytes arrive or rTimeout expires; a timeout throws and makes
                // the handshake fail.
                dataIn.readFully(h);
                // Only a -5 header counts as the pong; its round-trip time is handed to the
                // PingThread.
                if(Utilities.bytesToInt32(h) == -5){
                    ping.weHaveInitialPong(System.currentTimeMillis() - tPingStarted);
                    ok = true;
                }else{
                    log.error("==> Got invalid pong in initial Ping-Pong");
                }
            }
        }catch (Throwable th){
            log.error(new StringBuffer("sending initial Ping Pong : ").append(th).toString());
       }
        return ok;
    }

    /**
     * Establish a connection to the proxy
     * @return true if connection if established and false if an exception occurs
     */
    private boolean establishConnection()
    {
        boolean established = false;
        try
        {
            // try to connect and initialize
            sock = new Socket(ip,port);
            // The timeout is set before any read, so both the handshake and the reader loop are
            // bounded by rTimeout.
            sock.setKeepAlive(true);
            sock.setSoTimeout(rTimeout);
            log.debug(new StringBuffer("Socket Initialized ").append(getName()).toString());
            out     = new DataOutputStream(sock.getOutputStream());
            dataIn  = new DataInputStream(sock.getInputStream());

            // if not ok close streams and connection
            if(!initialPingPong()){
                // Closing after a failed handshake also calls handleStop and turns off internal
                // logging.
                closeConnections();
            }
            else{
                established = true;
            }
        }catch(Throwable t)
        {
            // I/O errors, the usual case while the proxy is unreachable, are logged without a
            // stack trace; other throwables get one.
            if(t instanceof IOException){
                log.error(new StringBuffer("Error in establishConnection : ").append(t).toString());
            }
            else{
                log.error(new StringBuffer("Error in establishConnection : ").append(t.getMessage()).toString(), t);
            }
        }

        return established;
    }

    /**
     * Will try to establish connection with the Proxy. It will stop reconnecting only when
     * connection if establish successfully.
     */
    private void connect()
    {
        state = STATE_ESTABLISHING_CONNECTION;
        log.info("Connecting...");

        // keep trying to connect
        while(!(isConnectionActive = establishConnection()) ){
            synchronized (this){
                try{
                    this.wait(5000);
                }catch (InterruptedException ie){
                    log.error(new StringBuffer("Interrupted while reconnecting ").append(ie).append(" ").append(Thread.currentThread()).toString());
                }
            }
            log.info("Retrying to connect... ");
        }
        state = STATE_CONNECTED;
        // Hands the new output stream to the writer so queued items go to the live socket.
        writerThread.notifyConnectionOk(out);
    }

    public void run()
    {
        // passing this will allow us to call writerProblem()
        writerThread.setParent(this);

        // The writer starts before the first connect, so responses can be queued while connecting;
        // the ping thread starts only after connect succeeds.
        Thread writerRunner = new Thread(writerThread);
        writerRunner.setName("_STBPROXY_writer_thread");
        writerRunner.start();

        log.info("Connecting for the first time...");
        connect();

        log.info("Starting Ping thread");
        Thread pingerThread = new Thread(ping);
        pingerThread.setName("_STBPROXY_pinger_thread");
        pingerThread.start();

        int dataLength = 0;

        // Each pass reads one frame. Non-I/O failures skip to the next frame on the same streams,
        // while I/O errors become ReadException and trigger a reconnect.
        while(!stop)
        {
            try {
                // read the 4 byte header holding the length of the incoming data
                if (commanderIface.isDebugEnabled()) {
                    log.debug("{READER} Before read.");
                }

                try{
                    byte []h = new byte[4];
                    dataIn.readFully(h);
                    dataLength = Utilities.bytesToInt32(h);
                }catch (IOException ioe){
                    // IOException includes the socket read timeout, so a link that stays silent
                    // for rTimeout ms also leads to a reconnect.
                    throw new ReadException(new StringBuffer("{READER} Reading head ").append(ioe).toString());
                }catch(Throwable t){
                    log.error(new StringBuffer("{READER} Reading head (unexpected) ").append(t).toString() );
                    continue;
                }

                // -5 is the pong header, which carries no body.
                if(dataLength == -5){
                    ping.weHavePong();
                    continue;
                }

                // E.g. a header of 300000 exceeds 262144, so those 300000 bytes are skipped to
                // keep the stream aligned on the next header; a negative length skips nothing.
                if((dataLength < 0) || (dataLength > MAX_INCOMING_BYTES)){
                    log.error(new StringBuffer("{READER} PROTOCOL ERROR. Incoming data length ").append(dataLength).toString());
                    if(dataLength > 0){
                        dataIn.skipBytes(dataLength);
                    }
                    continue;
                }

                byte[] allocBytes = null;
                try{
                    // A zero length gives an empty array, which the deserializer then rejects, so
                    // the frame is dropped below.
                    allocBytes = new byte[dataLength];
                }
                catch(Throwable t){
                    log.error(new StringBuffer("{READER} Failed to allocate ").append(dataLength).append(" bytes: ").append(t).toString());
                    continue;
                }

                try{
                    dataIn.readFully(allocBytes);
                }catch (IOException ioe){
                    throw new ReadException(new StringBuffer("{READER} Reading BODY ").append(ioe).toString());
                }catch(Throwable t){
                    log.error(new StringBuffer("{READER} Reading BODY (unexpected) ").append(t).toString() );
                    continue;
                }

                CommandObject cmd = null;
                try{
                    // A body that is not a CommandObject raises ClassCastException here and is
                    // dropped like a corrupt one.
                    cmd = (CommandObject)Utilities.transformBytesIntoObject(allocBytes);
                }catch(Throwable t){
                    log.error(new StringBuffer("{READER} Transforming to CommandObject: ").append(t).toString());
                    continue;
                }

                if(cmd == null){
                    log.error("{READER} Unexpected null command.");
                    continue;
                }

                // Kept so that closeConnections can call handleStop with this command's async type
                // id.
                lastCommand = cmd;
                Serializable obj = cmd.getObject();

                if(obj != null)
                {
                    // Control words are matched after trimming, ignoring case.
                    String cmStr = obj.toString().trim();
                    if(commanderIface.isDebugEnabled()){
                        log.debug(new StringBuffer("{READER} <--- Reading command  ").append(Utils.prettyCommand(cmd)).toString());
                    }

                    // some commands may need to be handled internal and we will do that in here
                    if(cmStr.equalsIgnoreCase("remoteout_on"))
                    {
                        // Routes log output through the writer queue; the command still goes on to
                        // an Exec thread below.
                        log.setStateForInternalLogging(true);

                    }else if(cmStr.equalsIgnoreCase("remoteout_off"))
                    {
                        log.setStateForInternalLogging(false);

                    }else if(cmStr.equalsIgnoreCase("triggerStop"))
                    {
                        // triggerStop is answered only by handleStop with the command's async id;
                        // no Exec thread is started.
                        commanderIface.handleStop(cmd.getAsynchTypeId());
                        log.setStateForInternalLogging(false);
                        continue;

                    }else if(cmStr.equalsIgnoreCase("killStreamReader"))
                    {
                        // answer with an empty response of type -5000
                        sendResponse(new ResponseObject(), -5000);
                        // killStreamReader gets only the queued empty response and no Exec thread.
                        continue;

                    }
                    // All other commands, including the remote output switches, are executed in a separate thread
                    notifyExecthreadStarted();

                    // The counter raised just before this is lowered in Exec's finally block, even
                    // when the command throws or returns null.
                    Thread t = new Thread(new Exec(commanderIface, writerThread, cmd, log));
                    t.setName("_STBPROXY_exec_thread");
                    t.start();

                }else{
                    // A null payload is logged only while the connection is marked active.
                    if(isConnectionActive){
                        log.error("{READER} GOT NULL COMMAND");
                    }
                }
            }
            catch(ReadException re){
                log.error(re.getMessage());
                log.error(new StringBuffer("{READER} will try to reconnect - STATE_WRITER_HAS_PROBLEM (4) is ").append(state).toString());
                // Recovery marks the link inactive, closes the streams (which calls handleStop),
                // then blocks in connect until a new link and handshake succeed; the loop then
                // reads from the new streams.
                state = STATE_ESTABLISHING_CONNECTION;

                // Notify all exec threads that cmd they were processing will be interrupted
                isConnectionActive = false;
                closeConnections();
                connect();
            }
            catch(Throwable t){
                // Any other throwable is logged, and the loop continues on the same streams.
                log.error(new StringBuffer("{READER} unexpected problem : ").append(t).toString(), t);
            }
        }
    }

    public void setReadTimeOut(int readTimeout){
        // The new timeout reaches a socket only at the next connection; the ping thread uses the
        // new interval from its next cycle.
        rTimeout = readTimeout;
        ping.setPingTimeout(rTimeout/2);
    }

    private void closeConnections(){

        log.info(new StringBuffer("Closing Connection ").append(getName()).toString());

        // Tells the commander to stop the work of the last command read, or uses -1 if none was
        // read. Errors from the closes below are ignored.
        if(lastCommand != null){
            commanderIface.handleStop(lastCommand.getAsynchTypeId());
        }
        else{
            commanderIface.handleStop(-1);
        }
        // Internal logging is switched off on every close, so a new remoteout_on is needed after a
        // reconnect.
        log.setStateForInternalLogging(false);

        try{
            out.close();
        }catch(Throwable t){
        }

        try{
            dataIn.close();
        }catch(Throwable t){
        }

        try{
            sock.close();
        }catch(Throwable t){
        }

        isConnectionActive = false;
    }

    /**
     * Called when the writer fails. Closes the connection, so the reader
     * fails on its next read and reconnects.
     */
    void writerProblem() {

        // Closing the socket makes the reader's blocked readFully throw, which sends it through
        // the ReadException path to reconnect. Until that path resets it, state shows the writer
        // as the cause.
        log.info("Writer has problem. Will close try to reconnect...");

        // shut down the connection
        closeConnections();

        // mark that the writer has a problem
        state = STATE_WRITER_HAS_PROBLEM;
    }

    static void addToQueueInternal(String msg)
    {
        // Wraps one log line in a response labelled with the initial response's box id, MAC and
        // serial, and queues it with type -1. Nothing happens before the writer exists.
        if(writerThread != null){
            ResponseObject r = new ResponseObject();
            r.setStbId(initResponse.getStbId());
            r.setStbMac(initResponse.getStbMac());
            r.setStbSerial(initResponse.getStbSerial());
            r.setObject(msg);
            writerThread.addToQueueInternal(r, -1);
        }
    }

    //decrease the execution thread counter
    static void notifyExecThreadExited()
    {
        synchronized (execThreadsCounterLock){
            // Called from Exec.run's finally block once for each Exec thread started.
            countExecthreads--;
        }
    }

    //increase the execution thread counter
    void notifyExecthreadStarted()
    {
        synchronized (execThreadsCounterLock){
            countExecthreads++;
        }
        log.info(new StringBuffer("NEW Exec thread, number of execution threads: ").append(countExecthreads).toString());
    }

    public static String getStatus(){

        return "_not_implemented_yet_";
    }

    /**
     * Periodic liveness check: sleeps for pingTimeout, asks the writer to send a ping, then waits
     * up to 5000 ms for the reader to report the pong through weHavePong.
     */
    class PingThread implements Runnable{

        long timeLastPong = -1;
        long lastResponseTime = 0;
        long tPingStarted = 0;
        long pingTimeout = 0;

        PingThread(long timeout){
            pingTimeout = timeout;
        }

        void setPingTimeout(long t){ pingTimeout = t;}

        void weHaveInitialPong(long responseTime){
            log.info(new StringBuffer("{PING} got initial pong ").append(responseTime).toString());
            lastResponseTime = responseTime;
        }

        void weHavePong(){

            // notify wakes run() from its 5000 ms wait; if the pong arrives after that wait has
            // ended, the notify wakes nothing.
            synchronized (this){
                notify();
            }

            // Round trip is measured from tPingStarted, which run sets just before queuing the
            // ping.
            lastResponseTime = System.currentTimeMillis() - tPingStarted;
            log.info(new StringBuffer("{PING} got pong ").append(lastResponseTime).toString());
            timeLastPong = System.currentTimeMillis();
        }

        public void run(){

            while(!stop){
                try{

                    int i = 0;
                    // Sleeps in whole seconds: e.g. a pingTimeout of 2500 gives three sleeps, 3000
                    // ms; 0 gives no sleep.
                    while(i < pingTimeout){
                        Thread.sleep(1000);
                        i = i + 1000;
                    }

                    tPingStarted = System.currentTimeMillis();
                    writerThread.addPing();

                    synchronized (this){
                        // The wait ends on the pong, on the 5000 ms limit or on an interrupt; in
                        // every case the next cycle follows, and a missed pong triggers nothing.
                        this.wait(5000);
                    }

                    log.info(new StringBuffer("ping finished (unblocked) ").append(System.currentTimeMillis() - tPingStarted).toString());

                }catch(Throwable t){
                    log.error(new StringBuffer("unexpected in ping thread : ").append(t).toString());
                }
            }
        }
    }
}
