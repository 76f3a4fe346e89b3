// Stand-in for the device under Robolectric, shared by the start command and the tests: it starts
// the stub management server, gives the device a validated Wi-Fi network and a few launcher apps,
// builds the services that the app starts (Robolectric only records startService), binds
// EngineService for EngineClient, and runs the main looper while the app's threads wait for it.
package app.dordebex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

final class Host {
    static ManagementServer server;
    static volatile Network wifi, vpn;
    static ServiceController<TunnelService> tunnel;
    static ServiceController<EngineService> engine;
    private static int networks = 100, starts;

    /** Starts the stub server once, then sets up this device and the app's static state afresh. */
    static void start() throws Exception {
        if (server == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
            server = new ManagementServer();
            System.setProperty("dordebex.base", server.base());
            System.setProperty("dordebex.health", server.base() + "/v2/health");
        }
        server.reset();
        TunnelService.state = "idle";
        TunnelService.message = "Не подключено";
        TunnelService.enabled = TunnelService.currentRelay = false;
        TunnelService.ping = -1;
        TunnelService.down = TunnelService.up = -1;
        Management.busy = Management.noticeShown = Management.networkShown = false;
        Management.last = Management.networkWarningSince = 0;
        Management.lastState = Management.shown = "";
        Management.networkDialog = null;
        Diagnostics.sending = false;
        Diagnostics.lastAttempt = 0;
        tunnel = null;
        // A device has been up for a while: the app's interval checks count from boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        install("org.telegram.messenger", "Telegram");
        install("com.google.android.youtube", "YouTube");
        install("com.example.notes", "Заметки");
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        wifi = network(NetworkCapabilities.TRANSPORT_WIFI);
        Intent bind = new Intent(app, EngineService.class);
        engine = Robolectric.buildService(EngineService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EngineService.class),
                engine.get().onBind(bind));
    }

    /** Disconnects a running tunnel and ends the services. */
    static void stop() {
        if (tunnel != null) {
            tunnel.get().onRevoke();
            pump(() -> tunnel == null || "idle".equals(TunnelService.state), 20_000);
            if (tunnel != null) tunnel.destroy();
            tunnel = null;
        }
        engine.destroy();
    }

    static void install(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(launcher).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** A new validated network of that transport (a VPN network is neither NOT_VPN nor validated). */
    static Network network(int transport) {
        Network network = ShadowNetwork.newInstance(networks++);
        boolean tun = transport == NetworkCapabilities.TRANSPORT_VPN;
        shadowOf(connectivity()).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                tun ? ConnectivityManager.TYPE_VPN : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (tun) shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        else shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity()).setNetworkCapabilities(network, capabilities);
        return network;
    }

    static void remove(Network network) {
        shadowOf(connectivity()).removeNetwork(network);
        shadowOf(connectivity()).setNetworkCapabilities(network, null);
    }

    static synchronized void vpnUp() {
        vpn = network(NetworkCapabilities.TRANSPORT_VPN);
    }

    static synchronized void vpnDown() {
        if (vpn != null) remove(vpn);
        vpn = null;
    }

    /** The device loses its network. */
    static void loseNetwork() {
        Network lost = wifi;
        remove(lost);
        wifi = null;
        for (var callback : shadowOf(connectivity()).getNetworkCallbacks()) callback.onLost(lost);
    }

    /** The device moves to another network (or gets one back). */
    static void changeNetwork() {
        Network old = wifi;
        wifi = network(NetworkCapabilities.TRANSPORT_WIFI);
        if (old != null) remove(old);
        for (var callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            if (old != null) callback.onLost(old);
        }
    }

    /** Builds the services the app has started, and ends a service that stopped itself. */
    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!TunnelService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (tunnel == null) tunnel = Robolectric.buildService(TunnelService.class, next).create();
            tunnel.withIntent(next).startCommand(0, ++starts);
        }
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            tunnel.destroy();
            tunnel = null;
        }
    }

    /** Runs the main looper, 50 ms of the device's clock every 10 ms, until the condition holds. */
    static boolean pump(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                return false;
            }
        }
    }

    /** The button of that label in the view tree, or null. */
    static View find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Presses the button of that label once the screen shows it. */
    static void press(Activity activity, String label) {
        assertTrue(label, pump(() -> find(activity.getWindow().getDecorView(), label) != null, 5_000));
        find(activity.getWindow().getDecorView(), label).performClick();
    }

    static boolean waitState(String state) {
        return pump(() -> state.equals(TunnelService.state), 30_000);
    }
}
