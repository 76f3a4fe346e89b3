/*
 * Runs the native engine inside a VpnService, driven by Messenger requests from a bound client and
 * handled one at a time on a dedicated handler thread. onCreate prepares the Go runtime context,
 * starts that thread and builds the Messenger. onBind hands out the Messenger's binder, and
 * onDestroy stops the thread. Every request gets a reply to its replyTo carrying the process id,
 * an ok flag and, on failure, the exception's simple class name.
 */
package app.dordebex.mobile;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import go.Seq;

import java.io.IOException;

import renreNo.DialerController;
import renreNo.RenreNo;

import org.json.JSONObject;

public final class EngineService extends VpnService {
    private Messenger endpoint;
    private HandlerThread commands;
    private DialerController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any RenreNo call the handler can make.
        Seq.setContext(getApplicationContext());
        commands = new HandlerThread("native-commands");
        commands.start();
        endpoint = new Messenger(new Handler(commands.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copying what and arg1 lets the client match each reply to its request.
                Message response = Message.obtain(null, message.what);
                response.arg1 = message.arg1;
                Bundle status = new Bundle();
                status.putInt("pid", android.os.Process.myPid());
                ParcelFileDescriptor tun = null;
                try {
                    // 2 starts the engine on the supplied TUN descriptor, 3 stops it
                    if (message.what == 2) {
                        Bundle request = message.getData();
                        // Without this class loader the bundle cannot unparcel the
                        // ParcelFileDescriptor.
                        request.setClassLoader(ParcelFileDescriptor.class.getClassLoader());
                        tun = request.getParcelable("fd");
                        if (tun == null) throw new IllegalArgumentException("Missing TUN");
                        // The engine calls protectFd so its own sockets bypass the VPN through
                        // VpnService.protect; the long fd is narrowed to int.
                        controller = new DialerController() { @Override public boolean protectFd(long fd) { return protect((int) fd); } };
                        RenreNo.registerDialerController(controller);
                        RenreNo.registerListenerController(controller);
                        RenreNo.setDNS(controller, request.getString("resolver"));
                        JSONObject config = new JSONObject(request.getString("config"));
                        // Requires the config to hold an "env" object, or getJSONObject throws and
                        // the reply reports JSONException.
                        config.getJSONObject("env").put("xray.tun.fd", String.valueOf(tun.getFd()));
                        invoke("runXray", new JSONObject().put("xrayJson", config.toString()));
                        // Reached only after runXray succeeds: the engine keeps the raw
                        // descriptor, so the close in finally releases just the wrapper. On
                        // failure the descriptor itself is closed.
                        tun.detachFd();
                    } else if (message.what == 3) {
                        invoke("stopXray", new JSONObject());
                        RenreNo.resetDNS();
                    }
                    // Any other what value does nothing and still reports ok.
                    status.putBoolean("ok", true);
                } catch (Throwable e) {
                    status.putBoolean("ok", false);
                    status.putString("error", e.getClass().getSimpleName());
                } finally {
                    if (tun != null) try {
                        tun.close();
                    } catch (Exception ignored) {
                    }
                }
                response.setData(status);
                try {
                    // A null replyTo or a dead client throws here, and the reply is dropped.
                    message.replyTo.send(response);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Wraps the call in an apiVersion 3 envelope and fails with IOException unless the response
     * has success set to true; a missing field reads as false.
     */
    private void invoke(String method, JSONObject payload) throws Exception {
        Log.i("ConnectionLifecycle", method + " begin");
        JSONObject response = new JSONObject(RenreNo.invoke(new JSONObject()
                .put("apiVersion", 3).put("method", method).put("payload", payload).toString()));
        Log.i("ConnectionLifecycle", method + " end");
        if (!response.optBoolean("success")) throw new IOException("Engine operation failed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return endpoint.getBinder();
    }

    @Override
    public void onDestroy() {
        // Messages already due are still handled before the looper ends.
        commands.quitSafely();
        super.onDestroy();
    }
}
