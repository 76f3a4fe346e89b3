package app.dordebex.mobile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/** Uses the embedded proxy only while the local VPN is running. */
final class ApiConnection {
    static URLConnection open(URL url) throws IOException {
        // Loopback port 10831 is the embedded HTTP proxy. When the VPN is off, requests go direct.
        return TunnelService.enabled
                ? url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 10831)))
                : url.openConnection();
    }
}
