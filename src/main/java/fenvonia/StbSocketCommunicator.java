/*
 * Gives callers one process-wide front to a single shared StbSocketCommunicatorInternal. The first
 * constructor call creates it under a static lock, and every later wrapper forwards responses,
 * timeouts, box id and start to that same instance.
 */
package fenvonia;

import fenvonia.objects.ResponseObject;

public class StbSocketCommunicator{

    private static StbSocketCommunicatorInternal instance = null;
    private static Object lock = new Object();
    private boolean isStarted = false;

    /**
     * Arguments are used only when no internal instance exists yet; later constructions ignore
     * them and share the first one.
     */
    public StbSocketCommunicator(String ip, int port, ResponseObject resp, CommanderIface commander, LoggerIface logger){
        synchronized(lock){
            if(instance == null){
                instance = new StbSocketCommunicatorInternal(ip, port, resp, commander, logger);
            }
        }
    }

    public void sendResponse(ResponseObject resp, int typeId){
        if(instance == null){
            throw new RuntimeException("STBPROXY error in sendResponse(): Internal instance is null???");
        }
        instance.sendResponse(resp, typeId);
    }

    /**
     * Does nothing when no instance exists, unlike sendResponse, which throws.
     */
    public void setReadTimeOut(int readTimeout){
        if(instance != null){
            instance.setReadTimeOut(readTimeout);
        }
    }

    public void setStbId(String stbId){
        synchronized(lock){
            if(instance != null){
                instance.setStbId(stbId);
            }
        }
    }

    /**
     * Starts the shared reader thread at most once per wrapper object, since isStarted is an
     * instance field.
     */
    public void start(){
        synchronized(lock){
            if(instance == null){
                throw new RuntimeException("STBPROXY error in start(): Internal instance is null???");
            }
            if(!isStarted){
                instance.start();
                isStarted = true;
            }
        }
    }
}
