/*
 * Times an HTTPS request over a given Network: it opens a socket on that network, wraps it in TLS
 * with host name checking, sends a GET, and reads only the status line. It returns the elapsed
 * milliseconds if ProbeStatus accepts that line. A shared timer calls close after 40 s, and close
 * may also be called from another thread to abort. Since check always ends with close, each
 * instance serves one check: a second call fails as cancelled.
 */
package app.dordebex.mobile;

import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TunnelProbe implements AutoCloseable {
    /**
     * One daemon thread, shared by all probes, only fires deadlines and does not keep the process
     * alive.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "probe-deadline"); thread.setDaemon(true); return thread;
    });
    private volatile Socket socket;
    private volatile boolean cancelled;

    long check(Network network, String url) throws Exception {
        long started = SystemClock.elapsedRealtime();
        // The 40 s deadline bounds the whole check, while each 20 s socket timeout bounds only one
        // connect or read.
        ScheduledFuture<?> deadline = timer.schedule(this::close, 40, TimeUnit.SECONDS);
        try {
            URL u = new URL(url); int port = u.getPort() > 0 ? u.getPort() : 443;
            // cancelled is tested after the socket is assigned, so a close that ran before the
            // assignment still aborts the probe.
            socket = network.getSocketFactory().createSocket(); if (cancelled) throw new IOException("Probe cancelled");
            socket.connect(new InetSocketAddress(u.getHost(), port), 20_000); socket.setSoTimeout(20_000);
            // autoClose true ties the TLS socket to the network-bound socket, so TLS traffic goes
            // over the given network.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, u.getHost(), port, true);
            // HTTPS endpoint identification makes the handshake check the certificate against
            // u.getHost().
            SSLParameters parameters = tls.getSSLParameters(); parameters.setEndpointIdentificationAlgorithm("HTTPS"); tls.setSSLParameters(parameters);
            tls.setSoTimeout(20_000); tls.startHandshake();
            // getFile keeps the query string, and an empty path is sent as "/".
            tls.getOutputStream().write(("GET " + (u.getFile().isEmpty() ? "/" : u.getFile()) + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = tls.getInputStream(); StringBuilder line = new StringBuilder(); int value;
            // Reads byte by byte up to the first newline, failing once the line passes 256 chars;
            // end of stream also ends the line.
            while ((value = in.read()) != -1 && value != '\n') { if (line.length() > 256) throw new IOException("Invalid HTTP response"); line.append((char) value); }
            // Testing cancelled here reports a deadline hit during the read as a failure, even if
            // a full line arrived.
            if (cancelled || !ProbeStatus.successful(line.toString())) throw new IOException("TUN health failed");
            return SystemClock.elapsedRealtime() - started;
        } finally { deadline.cancel(false); close(); }
    }
    /**
     * Reading socket into a local variable avoids a null between the check and the close when
     * another thread is involved.
     */
    @Override public void close() { cancelled = true; Socket current = socket; if (current != null) try { current.close(); } catch (IOException ignored) {} }
}
