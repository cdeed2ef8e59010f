package com.belrazo.mxtp;

/**
 * Stand-in for the chat SDK's transport library (native), which can't be had here: the proxy its
 * connections go through, and the protocols it is used for.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean authorization;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
