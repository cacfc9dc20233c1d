package com.teltafen.controller;

/**
 * What the remote-control server and discovery (Controller, ControllerRegRemote, DNS,
 * DNSRegistration) ask of the screen they were started with.
 */
public interface Icontroller {

    /** Shows a message sent by a remote (the "msg" command). */
    void showPopup(String message);

    /** Tells the user about a discovery event. */
    void notifyUser(String notification);
}
