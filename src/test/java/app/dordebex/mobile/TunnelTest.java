/*
 * Drives the app's main screen under Robolectric against the stub management server. Each test
 * presses buttons by label through Host, runs the main looper with Host.pump until a condition
 * holds or time runs out, and checks the static state, message, route and speed fields of
 * TunnelService. Server answers are steered per test through Host.server: a path in its failing
 * set answers 503, and its speed and name fields shape later replies.
 */
package app.dordebex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TunnelTest extends ScreenCase {

    /**
     * Waits up to 30 s of wall time for this exact status text; on timeout the assertion reports
     * the message TunnelService showed instead.
     */
    void connect(String message) {
        Host.press(activity, "Подключиться");
        assertTrue(TunnelService.message, Host.pump(() -> message.equals(TunnelService.message), 30_000));
    }

    @Test public void connectEnrollsStartsTheEngineForTheSelectedAppsAndShowsSpeed() throws Exception {
        // The server reports these in bit/s, and the checks below expect 25000000 and 8000000 to
        // reach TunnelService as 25.0 and 8.0 Mbit/s.
        Host.server.downlink = "25000000";
        Host.server.uplink = "8000000";
        connect("Подключено · прямой канал");
        // The server keys tokens by enrollment body, so after one connect the map holds just the
        // token that was issued.
        String token = Host.server.tokens.values().iterator().next();
        assertEquals(token, Management.token(activity));
        // The token is readable through Management.token but must not appear in the saved profile
        // text.
        assertFalse(activity.getSharedPreferences("profile", 0).getString("data", "").contains(token));
        // Telegram and YouTube, which Host installs, plus the app itself; the third installed app
        // must stay outside the tunnel.
        assertEquals(Set.of("org.telegram.messenger", "com.google.android.youtube", "app.dordebex.mobile"), ShadowVpnBuilder.allowed);
        assertTrue(Host.pump(() -> TunnelService.down == 25.0 && TunnelService.up == 8.0, 10_000));
        assertTrue(TunnelService.ping >= 0);
        assertTrue(Host.pump(() -> text(activity.getWindow().getDecorView()).contains("↓ 25.0 / ↑ 8.0 Мбит/с"), 5_000));
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Отключиться"));
    }

    /**
     * Each of the three ways to disconnect starts from a fresh connection and must end in the idle
     * state.
     */
    @Test public void disconnectsFromTheButtonTheNotificationAndARevoke() throws Exception {
        connect("Подключено · прямой канал");
        Host.press(activity, "Отключиться");
        assertTrue(Host.waitState("idle"));
        assertEquals("Не подключено", TunnelService.message);
        assertNull(Host.vpn);
        connect("Подключено · прямой канал");
        // The tunnel's notification is expected first, with its disconnect action at index 0;
        // sending that PendingIntent acts like a tap.
        var notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Отключить", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        assertTrue(Host.waitState("idle"));
        connect("Подключено · прямой канал");
        Host.tunnel.get().onRevoke();
        assertTrue(Host.waitState("idle"));
        // The default true makes this fail if the key was never written, so a revoke must store
        // enabled as false.
        assertFalse(activity.getSharedPreferences("connection", 0).getBoolean("enabled", true));
    }

    /**
     * Losing the only Wi-Fi must leave the tunnel waiting with a recovery dialog rather than idle;
     * a new network brings a reconnect, and the dialog must close once connected.
     */
    @Test public void keepsAliveAcrossALostAndAChangedNetwork() {
        connect("Подключено · прямой канал");
        Host.loseNetwork();
        assertTrue(Host.waitState("waiting"));
        assertTrue(Host.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Соединение восстанавливается"
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10_000));
        Host.changeNetwork();
        assertTrue(Host.waitState("reconnecting"));
        assertTrue(Host.waitState("connected"));
        assertTrue(Host.pump(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5_000));
    }

    @Test public void autoModeSwitchesRouteWhenTheHealthCheckFails() {
        // With the health check answering 503, the auto mode moves to the second relay of the
        // enrolled profile and stays there after the check recovers.
        Host.server.failing.add("/v2/health");
        Host.press(activity, "Подключиться");
        assertTrue(Host.pump(() -> TunnelService.message.startsWith("Проверяю Clearway · Вход 2"), 30_000));
        assertTrue(TunnelService.currentRelay);
        Host.server.failing.clear();
        assertTrue(Host.pump(() -> "Подключено · Clearway · Вход 2".equals(TunnelService.message), 30_000));
    }

    /** The health check fails from now on, and two probes from the routes dialog fail (enough to switch). */
    void probesFail() {
        Host.server.failing.add("/v2/health");
        for (int probe = 0; probe < 2; probe++) {
            Host.press(activity, "Маршруты VPN");
            shadowOf(dialog("Маршруты VPN")).clickOnItem(5);
            assertTrue(Host.waitState("reconnecting"));
            // The condition is never true, so this only runs the looper and device clock for about
            // a second; its false result is ignored.
            Host.pump(() -> false, 1_000);
        }
        assertEquals("Жду ответ сети. VPN остаётся включён.", TunnelService.message);
    }

    @Test public void aFixedModeConnectsOnItsRelayAndStaysThere() {
        // Fixing the mode before connecting makes the first connection use the first relay instead
        // of the direct channel.
        activity.getSharedPreferences("routes", 0).edit().putString("mode", "relay").commit();
        connect("Подключено · Clearway · Вход 1");
        probesFail();
        assertTrue(TunnelService.currentRelay);
    }

    @Test public void aPinnedRouteStaysWhenProbesFail() {
        connect("Подключено · прямой канал");
        Host.press(activity, "Маршруты VPN");
        shadowOf(dialog("Маршруты VPN")).clickOnItem(4);
        assertTrue(message("Маршрут зафиксирован до отключения."));
        probesFail();
        assertFalse(TunnelService.currentRelay);
    }

    @Test public void noInstalledSelectedAppEndsInThePermissionError() {
        // The only selected app is not installed, so the connect attempt must end in the error
        // state with a failure dialog.
        activity.getSharedPreferences("routing", 0).edit().putStringSet("apps", Set.of("com.absent.app")).commit();
        Host.press(activity, "Подключиться");
        assertTrue(Host.waitState("error"));
        assertEquals("Проверь разрешение VPN и выбранные приложения.", TunnelService.message);
        assertTrue(Host.pump(() -> "Не удалось подключиться".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 5_000));
    }

    @Test public void enrollmentRefusesAFailedOrOversizedAnswerAndKeepsItsSecret() throws Exception {
        Context context = activity;
        Host.server.failing.add("/enroll");
        assertThrows(IOException.class, () -> Enrollment.ensure(context));
        Host.server.failing.clear();
        Host.server.name = "x".repeat(9000);
        assertThrows(IOException.class, () -> Enrollment.ensure(context));
        assertNull(ProfileStore.load(context));
        Host.server.name = "Профиль";
        Enrollment.ensure(context);
        String profile = ProfileStore.load(context);
        // Enrolling again after the profile is wiped must restore the same profile; one token on
        // the server means the same enrollment body was sent both times.
        context.getSharedPreferences("profile", 0).edit().clear().commit();
        Enrollment.ensure(context);
        assertEquals(profile, ProfileStore.load(context));
        assertEquals(1, Host.server.tokens.size());
    }

    @Test public void engineClientFailsOnAFailedReply() throws Exception {
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(File.createTempFile("tun", null),
                ParcelFileDescriptor.MODE_READ_WRITE);
        CompletableFuture<Exception> result = new CompletableFuture<>();
        // The client runs on its own thread so the main thread stays free to run Host.pump, which
        // the engine calls wait on.
        new Thread(() -> {
            try (EngineClient client = new EngineClient(activity)) {
                client.start(tun, "{\"inbounds\":[]}", "1.1.1.1:53");
                result.complete(null);
            } catch (Exception error) {
                result.complete(error);
            }
        }).start();
        assertTrue(Host.pump(result::isDone, 20_000));
        assertEquals("Engine operation failed", result.get().getMessage());
    }
}
