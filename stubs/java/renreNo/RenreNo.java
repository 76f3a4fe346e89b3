// Stand-in for the engine's Go library binding (renreNo.RenreNo). The proxy engine is not rebuilt:
// this checks what it is given and, while "running", serves the config's HTTP inbound on its listen
// address as an HTTP CONNECT proxy (Jetty's ConnectHandler), so that the app's API calls through
// 127.0.0.1:10831 reach their server.
package renreNo;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RenreNo {
    private static DialerController dialer;
    private static DialerController listener;
    private static String dns;
    private static Server inbound;

    public static void touch() {}

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(DialerController controller) {
        listener = controller;
    }

    public static synchronized void setDNS(DialerController controller, String server) {
        if (controller == null || server == null || !server.matches("[0-9a-fA-F.:\\[\\]]+:[0-9]+"))
            throw new IllegalArgumentException("Invalid DNS server");
        dns = server;
    }

    public static synchronized void resetDNS() {
        dns = null;
    }

    /** Takes {"apiVersion","method","payload"} and answers {"success": …}. */
    public static synchronized String invoke(String request) throws Exception {
        JSONObject call = new JSONObject(request);
        JSONObject payload = call.optJSONObject("payload");
        boolean success = false;
        if ("runXray".equals(call.optString("method")) && payload != null) {
            JSONObject config = new JSONObject(payload.optString("xrayJson", "{}"));
            JSONObject env = config.optJSONObject("env");
            if (env != null && env.optString("xray.tun.fd").matches("[0-9]+")) {
                stop();
                JSONArray inbounds = config.optJSONArray("inbounds");
                for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                    JSONObject in = inbounds.getJSONObject(i);
                    if ("http".equals(in.optString("protocol"))) serve(in.optString("listen", "127.0.0.1"), in.getInt("port"));
                }
                success = true;
            }
        } else if ("stopXray".equals(call.optString("method"))) {
            stop();
            success = true;
        }
        return new JSONObject().put("success", success).toString();
    }

    private static void serve(String host, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.setReuseAddress(true);
        server.addConnector(connector);
        server.setHandler(new ConnectHandler());
        server.start();
        inbound = server;
    }

    private static void stop() throws Exception {
        if (inbound != null) inbound.stop();
        inbound = null;
    }
}
