// Stand-in for the device's part of VpnService.Builder, which Robolectric lacks: the String
// overloads, addAllowedApplication (refusing a package that is not installed) and establish(),
// which opens a file as the TUN and brings up a VPN network until that TUN is closed.
package app.dordebex.mobile;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The applications of the TUN last established. */
    static final Set<String> allowed = ConcurrentHashMap.newKeySet();
    private final Set<String> applications = ConcurrentHashMap.newKeySet();
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }

    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation protected VpnService.Builder addAllowedApplication(String name) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(name, 0);
        applications.add(name);
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        allowed.clear();
        allowed.addAll(applications);
        Host.vpnUp();
        // One process here: the engine's detachFd() and close() act on TunnelService's own object,
        // so detachFd() only spares the descriptor from the engine's close that follows it.
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            private boolean detached;

            @Override public int detachFd() {
                detached = true;
                return getFd();
            }

            @Override public void close() throws IOException {
                if (detached) {
                    detached = false;
                    return;
                }
                super.close();
                Host.vpnDown();
            }
        };
    }
}
