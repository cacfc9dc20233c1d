package com.teltafen.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A line-based text client that writes log messages to ip:port. Every network action runs on a
 * fresh background thread, so no public method blocks or throws I/O errors to its caller.
 */
public class SocketClient {
    private String ip= null;
    private int port=-1;
    volatile Socket clientSocket =null;
    volatile PrintWriter outStream=null;
    volatile Thread connecting =null;
    private final Object turns = new Object();
    Context context=null;
    String cookie=null;
    String lastName=null;
    String deviceName=null;
    TextView logTextBox;
    public SocketClient(String ip,int port,Context context,TextView logTextBox,String cookie,String lname,String deviceName)
    {
        this.ip=ip;
        this.port=port;
        this.context=context;
        this.cookie=cookie;
        this.logTextBox=logTextBox;
        this.lastName = lname;
        this.deviceName= deviceName;
    }
    /**
     * This is true only once a Socket object exists and reports that it has been connected.
     */
    public boolean isConnected()
    {
        boolean status= false;
        if(clientSocket!=null)
               if(clientSocket.isConnected())
                   status=true;
        return status;
    }
    /**
     * Returns true as soon as the connecting thread has started, not when the socket connects.
     * Connection failures are only logged from inside the thread. Connects run in call order, and
     * each one closes the socket of the one before, so one socket at most stays open.
     */
    public synchronized boolean connect()
    {
        boolean status= false;
        try {
           Log.d("SOCKET","Connect clientSocket ip: "+ip +" Port: "+port);
            final Thread before = connecting;
            (connecting = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(before!=null)
                                    before.join();
                            if(clientSocket!=null)
                                    clientSocket.close();
                            // The socket is created on a worker thread because Android forbids
                            // network I/O on the main thread.
                            clientSocket = new Socket(ip, port);
                            clientSocket.setKeepAlive(true);
                            // The 20000 ms timeout affects reads only. This client only ever
                            // writes.
                            clientSocket.setSoTimeout(20000);
                            outStream = new PrintWriter(clientSocket.getOutputStream(), true);
                            // The server receives two lines on every new connection: the start
                            // line with last name and device name, then the cookie line. Each
                            // reconnect sends them again.
                            outStream.println("Start Logging, Last Name: " + lastName + " Device Name: " + deviceName);
                            outStream.flush();
                            System.out.println("Start Logging, Last Name: " + lastName + " Device Name: " + deviceName);

                            outStream.println("Cookie: " + cookie);
                            outStream.flush();
                        } catch (UnknownHostException e) {
                            System.err.println("**************** Unknown Host: " + ip);
                        } catch (IOException e) {
                            System.err.println("**************** Couldn't get I/O for the connection to: " + ip);
                        }catch (Exception ex) {
                            ex.printStackTrace();
                            Log.d("connect","****************  Thread Exception connection: "+ex.getMessage());
                        }catch (Throwable ex) {
                            ex.printStackTrace();
                            Log.d("connect","****************  Throwable Exception connection: "+ex.getMessage());
                        }
                    }
                })).start();

            status=true;
        }catch (Exception ex) {
            ex.printStackTrace();
            Log.d("connect","****************  Exception connection: "+ex.getMessage());
        }
        return  status;
    }
    /**
     * Each call starts its own thread. When several calls are made in a row, their messages are
     * not guaranteed to arrive in call order.
     */
    public void send(String message)
    {
        final String theMsg=message;
        try {
             new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One send or close at a time; each first waits for a connect in progress.
                        synchronized (turns) {
                            try {
                                    if(connecting!=null)
                                            connecting.join();
                                    // The writer hides write errors: one seen there means the
                                    // connection is gone, though the socket still reports connected.
                                    if(!isConnected() || outStream.checkError()){
                                        System.out.println("send::Reconnecting...");
                                        if(outStream!=null)
                                                outStream.close();
                                        // connect() returns before the new socket exists, so the
                                        // write below waits for it.
                                        connect();
                                        connecting.join();
                                    }
                                    outStream.println(theMsg);
                                    outStream.flush();
                            }catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("connect","Socket::send->  Thread Exception connection: "+ex.getMessage());
                                // A failed write triggers a new connection, but the failed message is
                                // not sent again.
                                connect();
                            }
                        }
                    }
                }).start();
        }catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("send::Exception : "+ex.getMessage());
        }
    }
    public void close()
    {
        try {
                Log.d("SOCKET","close clientSocket ip: "+ip +" Port: "+port);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (turns) {
                            try {
                                    if(connecting!=null)
                                            connecting.join();
                                    if(isConnected()){
                                        if(outStream!=null)
                                                outStream.close();
                                        if(clientSocket!=null)
                                                if(clientSocket.isConnected())
                                                    clientSocket.close();
                                    }
                                    // The field is cleared even when the socket was not connected, so
                                    // the next send goes through the reconnect path.
                                    clientSocket = null;
                            } catch (UnknownHostException e) {
                                Log.e("Close Socket", "****************  Unknown Host: " + ip);
                            } catch (IOException e) {
                                Log.e("Close Socket","**************** Couldn't get I/O for the connection to: "+ip);
                            }catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("Close Socket","****************  Thread Exception connection: "+ex.getMessage());
                            }
                        }
                    }
                }).start();
        } catch (Exception e) {
            System.err.println("send::Exception onClose: "+ip);
        }
    }
}
