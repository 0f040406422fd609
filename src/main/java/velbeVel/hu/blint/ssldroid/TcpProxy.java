package velbeVel.hu.blint.ssldroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A local tunnel: each connection accepted on the listen port is relayed both ways over TLS to
 * the remote end, with the given SNI in the handshake. The SNI names another host than the
 * server, so the server's certificate is not checked against it.
 */
public class TcpProxy {

    private static final String TAG = "TcpProxy";

    private final String tunnelName;
    private final int listenPort;
    private final String remoteHost;
    private final int remotePort;
    private final String sni;
    /**
     * Relay threads add and remove while stop() walks the list. Iterating still needs the lock,
     * which stop() takes.
     */
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket listener;
    private Thread acceptor;

    public TcpProxy(String tunnelName, int listenPort, String remoteHost, int remotePort, String keyFile,
                    String keyPass, String sni, Context context) {
        this.tunnelName = tunnelName;
        this.listenPort = listenPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sni = sni;
    }

    /**
     * Starts listening on the listen port and returns; each connection is served on threads of
     * its own.
     */
    public void serve() throws IOException {
        // Binding happens on the caller's thread, so a port already in use throws from serve()
        // itself.
        listener = new ServerSocket(listenPort);
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends only when accept() throws, which closing the listener causes.
                    while (true) {
                        Socket local = listener.accept();
                        // A connection accepted just as stop() closed the listener is closed here,
                        // not relayed.
                        if (listener.isClosed()) {
                            close(local);
                            return;
                        }
                        relay(local);
                    }
                } catch (IOException e) {
                    Log.d(TAG, tunnelName + " stopped listening: " + e);
                }
            }
        }, tunnelName);
        acceptor.start();
    }

    /**
     * Closes the listener and every open relay. A listener closed while its thread waits in
     * accept is released only when that thread leaves it, so this waits for the thread: once it
     * returns, the port is free and a connection accepted meanwhile is closed, not relayed.
     */
    public void stop() {
        // Closing the listener makes the pending accept() throw, which ends the acceptor loop.
        close(listener);
        if (acceptor != null) {
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller. The open relays are still closed
                // below.
                Thread.currentThread().interrupt();
            }
        }
        // While this lock is held, pipe() threads block in remove() until the loop ends, so the
        // list cannot change mid-iteration.
        synchronized (sockets) {
            for (Socket socket : sockets) {
                close(socket);
            }
        }
    }

    private void relay(final Socket local) {
        // The local socket is tracked before its thread starts, so stop() closes it even while the
        // remote end is still connecting.
        sockets.add(local);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SSLSocket remote = connect();
                    sockets.add(remote);
                    // The new thread copies remote to local, and this one copies local to remote.
                    // Each pipe() closes both sockets when it ends, so the end of either direction
                    // ends the other.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pipe(remote, local);
                        }
                    }).start();
                    pipe(local, remote);
                } catch (Exception e) {
                    Log.d(TAG, tunnelName + " could not reach " + remoteHost + ":" + remotePort + ": " + e);
                    // Only the local socket is closed here. The remote end either never connected
                    // or was closed in connect().
                    close(local);
                }
            }
        }).start();
    }

    private SSLSocket connect() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // TLS over the connected socket under the SNI's name, which goes into the handshake.
        Socket plain = new Socket(remoteHost, remotePort);
        // The socket connects to the remote host, but TLS is told the SNI's name as its peer, so
        // that name goes into the ClientHello. With autoClose true, closing the TLS socket also
        // closes the plain one.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, sni, remotePort, true);
        try {
            // The handshake happens now, so a failure is reported here rather than at the first
            // read in pipe().
            socket.startHandshake();
        } catch (IOException e) {
            close(socket);
            throw e;
        }
        return socket;
    }

    /** Copies one direction until it ends, then closes both ends. */
    private void pipe(Socket from, Socket to) {
        // Each chunk of up to 8192 bytes is written and flushed at once, so small packets are not
        // held back.
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, tunnelName + " relay ended: " + e);
        } finally {
            close(from);
            close(to);
            // Removing a socket that is not in the list changes nothing, so both pipe() threads
            // can do this.
            sockets.remove(from);
            sockets.remove(to);
        }
    }

    /**
     * Covers both sockets and the listener. Null is skipped, and errors on close are dropped.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
