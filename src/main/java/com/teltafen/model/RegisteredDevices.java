package com.teltafen.model;

/**
 * A device registered on the account, as the registration screens list it in their device
 * spinner: its name and its p key, which the delete request sends.
 */
public class RegisteredDevices {

    /**
     * Shown in the spinner, and sent as devuser when this device is deleted.
     */
    private String name;

    /**
     * Sent as devpw when this device is deleted.
     */
    private String p;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

}
