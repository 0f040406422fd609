/*
 * Holds the two ends of a tunnel in plain fields, each written through its own setter. Only the
 * local port, remote address, remote port and SNI can be read back through getters.
 */
package com.velbeVel.Tunnel;

/**
 * The local and remote ends of a tunnel.
 */
public class Config {

    private String localIp;
    private int localPort;
    private int clientChildCount;
    private int clientMppc;
    private String remoteIp;
    private int remotePort;
    /**
     * Reference fields stay null and int fields stay zero until their setters are called.
     */
    private String sni;

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setClientChildCount(int clientChildCount) {
        this.clientChildCount = clientChildCount;
    }

    public void setClientMppc(int clientMppc) {
        this.clientMppc = clientMppc;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }
}
