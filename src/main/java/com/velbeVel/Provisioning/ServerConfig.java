package com.velbeVel.Provisioning;

import java.util.ArrayList;

/**
 * The server list of a provisioning response.
 */
public class ServerConfig {

    /**
     * Starts empty. parse() adds servers in the order of the response.
     */
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
