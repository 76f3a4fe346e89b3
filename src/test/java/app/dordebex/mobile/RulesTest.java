package app.dordebex.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { Host.start(); }

    @After public void tearDown() { Host.stop(); }

    @Test public void probeStatusAcceptsOnlyHttp1SuccessLines() {
        for (String good : new String[]{"HTTP/1.1 200 OK\r", "HTTP/1.0 204", "HTTP/1.1 299 Whatever"})
            assertTrue(good, ProbeStatus.successful(good));
        for (String bad : new String[]{"HTTP/1.1 301 Moved", "HTTP/1.1 503 Unavailable", "HTTP/2 200", "HTTP/1.1 2000", "200 OK", "", null})
            assertFalse(bad, ProbeStatus.successful(bad));
    }

    static JSONObject server(JSONObject config) throws Exception {
        return config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
    }

    @Test public void profileIsKeptEncryptedAndConfigFollowsTheRoute() throws Exception {
        ProfileStore.save(context, "vless://token-1@main.example:443?type=ws&security=tls&relay=one.example:8443&relay2=two.example:9443#Профиль\n");
        assertFalse(context.getSharedPreferences("profile", 0).getString("data", "").contains("token-1"));
        assertEquals("vless://token-1@main.example:443?type=ws&security=tls&relay=one.example:8443&relay2=two.example:9443#Профиль", ProfileStore.load(context));
        assertEquals("token-1", Management.token(context));
        JSONObject config = ProfileStore.config(context, -1, 0);
        assertEquals("-1", config.getJSONObject("env").getString("xray.tun.fd"));
        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0), http = config.getJSONArray("inbounds").getJSONObject(1);
        assertEquals("tun", tun.getString("tag"));
        assertTrue(tun.getJSONObject("sniffing").getBoolean("enabled"));
        assertEquals("http 127.0.0.1 10831", http.getString("protocol") + " " + http.getString("listen") + " " + http.getInt("port"));
        assertEquals("main.example:443", server(config).getString("address") + ":" + server(config).getInt("port"));
        assertEquals("token-1", server(config).getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("ws", config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getString("network"));
        assertEquals("wallet-direct", config.getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        assertEquals("wallet-direct", config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));
        assertEquals("one.example:8443", server(ProfileStore.config(context, 5, 1)).getString("address") + ":" + server(ProfileStore.config(context, 5, 1)).getInt("port"));
        assertEquals("two.example", server(ProfileStore.config(context, 5, 2)).getString("address"));
    }

    @Test public void configNeedsAProfileAndTheRoutesRelay() throws Exception {
        assertNull(ProfileStore.load(context));
        assertThrows(IOException.class, () -> ProfileStore.config(context, -1, 0));
        ProfileStore.save(context, "vless://token-2@main.example:443");
        assertEquals("main.example", server(ProfileStore.config(context, -1, 0)).getString("address"));
        assertThrows(IOException.class, () -> ProfileStore.config(context, -1, 1));
    }

    @Test public void telegramLinksAreNormalizedOrRefused() throws Exception {
        String secret = "0123456789abcdef0123456789abcdef";
        assertEquals("tg://proxy?server=p.example&port=443&secret=" + secret,
                RouteControls.normalize(" tg://proxy?server=p.example&port=443&secret=" + secret + " "));
        assertEquals("tg://proxy?server=p.example&port=8443&secret=dd" + secret,
                RouteControls.normalize("https://t.me/proxy?secret=dd" + secret + "&port=8443&server=p.example"));
        RouteControls.normalize("tg://proxy?server=p.example&port=1&secret=ee" + secret + "ab");
        for (String bad : new String[]{"tg://proxy?server=p.example&port=443", "tg://proxy?server=p.example&port=443&secret=" + secret + "&x=1",
                "tg://proxy?server=p.example&server=q&port=443&secret=" + secret, "tg://proxy?server=p.example&port=0&secret=" + secret,
                "tg://proxy?server=p.example&port=443&secret=ee" + secret + "a", "tg://proxy?server=p.example&port=443&secret=" + secret + "#x",
                "https://t.me:444/proxy?server=p.example&port=443&secret=" + secret, "http://t.me/proxy?server=p.example&port=443&secret=" + secret,
                "tg://proxy?server=p_example&port=443&secret=" + secret, "tg://proxy?server=p.example&port=443&secret=" + "a".repeat(2040)})
            assertThrows(bad, Exception.class, () -> RouteControls.normalize(bad));
    }
}
