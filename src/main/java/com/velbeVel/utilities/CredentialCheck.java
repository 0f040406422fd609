package com.velbeVel.utilities;

public class CredentialCheck {

    /**
     * What a worker task is asked to do.
     */
    public enum RequestType {
        /**
         * This is the only constant, so a worker can be asked for no other kind of request.
         */
        SELECTED_SERVER
    }
}
