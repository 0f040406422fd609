package com.velbeVel.fragments;

import java.util.List;

/**
 * The server a connection is being made to, as handed to the worker task.
 */
public class SelectedServer {

    /**
     * Public fields with no checks. The SNI list is kept as given, not copied.
     */
    public String ip;
    public int port;
    public int protocol;
    public List<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, List<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
