package app.dordebex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesTest extends ScreenCase {
    JSONArray queue() throws Exception {
        return new JSONArray(activity.getSharedPreferences("diagnostics", 0).getString("queue", "[]"));
    }

    @Test public void sendNowDeliversTheErrorLog() throws Exception {
        Diagnostics.record(activity, "engine", new SocketTimeoutException());
        Diagnostics.record(activity, "probe", new IOException());
        Host.press(activity, "Отправить журнал сейчас");
        assertTrue(toast("Ошибки отправлены на сервер. Записей: 2"));
        assertEquals("network io", Host.server.errors.get(0).getString("kind") + " " + Host.server.errors.get(1).getString("kind"));
        assertEquals(0, queue().length());
    }

    @Test public void sendNowDropsRejectedEntriesAndTellsAnEmptyOrDisabledLog() throws Exception {
        Diagnostics.record(activity, "engine", new IOException());
        activity.getSharedPreferences("diagnostics", 0).edit()
                .putString("queue", queue().put(new JSONObject().put("id", "bad")).toString()).commit();
        Host.press(activity, "Отправить журнал сейчас");
        assertTrue(toast("Не всё отправлено. Попробуй позже. Принято записей: 1"));
        assertEquals(0, queue().length());
        assertEquals(1, Host.server.errors.size());
        Host.press(activity, "Отправить журнал сейчас");
        assertTrue(toast("Новых ошибок нет — журнал пуст или уже отправлен."));
        activity.getSharedPreferences("diagnostics", 0).edit().putBoolean("enabled", false).commit();
        Host.press(activity, "Отправить журнал сейчас");
        assertTrue(toast("Отправка отключена. Включи её в настройках журнала ошибок."));
    }

    @Test public void aCrashIsQueuedAndTheQueueKeepsTheNewest32() throws Exception {
        for (int i = 0; i < 40; i++) Diagnostics.record(activity, "stage" + i, new IOException());
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {});
        Diagnostics.lastAttempt = System.currentTimeMillis(); // the start's automatic flush waits a minute
        activity.getApplication().onCreate();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertEquals(32, queue().length());
        assertEquals("stage9", queue().getJSONObject(0).getString("stage"));
        assertEquals("crash internal", queue().getJSONObject(31).getString("stage") + " " + queue().getJSONObject(31).getString("kind"));
    }

    @Test public void statusReportingAsksConsentThenSendsHeartbeatsUntilTurnedOff() throws Exception {
        Enrollment.ensure(activity);
        String token = Management.token(activity);
        click(dialog("Диагностика подключения"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.pump(() -> Host.server.devices.containsKey(token), 10_000));
        assertFalse(Host.server.devices.get(token).has("apps"));
        String id = ManagementServer.publicId(token);
        assertTrue(Host.pump(() -> id.equals(Management.prefs(activity).getString("publicId", "")), 5_000));
        Host.press(activity, "Статистика подключения");
        click(dialog("Статистика подключения"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.pump(() -> Host.server.devices.get(token).has("apps"), 10_000));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Статистика подключения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Host.press(activity, "Статистика подключения");
        click(dialog("Статистика подключения"), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(toast("Статистика выключена"));
        Host.server.devices.clear();
        Management.last = 0;
        Management.tick(activity);
        Host.pump(() -> false, 1_000);
        assertTrue(Host.server.devices.isEmpty());
    }

    @Test public void supportReportsAreSentOrKeptForTheNextHeartbeat() throws Exception {
        Enrollment.ensure(activity);
        Host.press(activity, "Отчёт в поддержку");
        assertTrue(toast("Отчёт принят службой поддержки."));
        assertEquals("manual", Host.server.reports.get(0).getString("kind"));
        Host.server.failing.add("/v2/support");
        Host.press(activity, "Отчёт в поддержку");
        assertTrue(toast("Отчёт сохранён и будет отправлен, когда появится связь."));
        assertFalse(Management.prefs(activity).getString("support", "").isEmpty());
        Host.server.failing.clear();
        Management.prefs(activity).edit().putBoolean("telemetryConsent", true).commit();
        Management.tick(activity);
        assertTrue(Host.pump(() -> Host.server.reports.size() == 2 && !Management.prefs(activity).contains("support"), 10_000));
        TunnelService.state = "error";
        Management.error(activity, "tun", "permission");
        click(dialog("Не удалось подключиться"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.pump(() -> Host.server.reports.size() == 3, 10_000));
        assertEquals("tun/permission", Host.server.reports.get(2).getString("stage") + "/" + Host.server.reports.get(2).getString("kind"));
    }

    void signIn(String key) {
        AlertDialog prompt = dialog("Вход администратора");
        ((EditText) shadowOf(prompt).getView()).setText(key);
        click(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void adminViewNeedsTheKeyKeepsItEncryptedSignsOutAndSparesAClosedScreen() throws Exception {
        Host.server.admin = "admin-key-1";
        Enrollment.ensure(activity);
        Management.prefs(activity).edit().putBoolean("telemetryConsent", true).commit();
        Management.tick(activity);
        assertTrue(Host.pump(() -> !Host.server.devices.isEmpty(), 10_000));
        Host.press(activity, "Администратор");
        signIn("wrong");
        assertTrue(message("Нет доступа к статистике. Проверь ключ администратора и интернет."));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        signIn("admin-key-1");
        String devices = text(shadowOf(dialog("Устройства онлайн")).getView());
        assertTrue(devices, devices.contains(ManagementServer.publicId(Management.token(activity)) + "\nНе в сети"));
        assertTrue(devices, devices.contains("Выбрано приложений: 2\nНазвания не предоставлены"));
        assertEquals("admin-key-1", AdminSecret.get(activity));
        assertFalse(Management.prefs(activity).getString("adminEncrypted", "").contains("admin-key-1"));
        AlertDialog signedIn = ShadowAlertDialog.getLatestAlertDialog();
        Host.press(activity, "Администратор");
        assertTrue(Host.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != signedIn, 10_000));
        AlertDialog view = dialog("Устройства онлайн");
        click(view, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", AdminSecret.get(activity));
        activity.finish();
        Management.loadAdmin(activity, "wrong", false);
        Host.pump(() -> false, 2_000);
        assertSame(view, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void telegramProxyIsFetchedKeptEncryptedAndOpened() throws Exception {
        Enrollment.ensure(activity);
        Host.press(activity, "Telegram MTProxy");
        shadowOf(dialog("Telegram MTProxy")).clickOnItem(0);
        assertTrue(message("Ссылка своего или доверенного сервера. Отдельно от VPN; включение подтвердит Telegram."));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        String link = ((EditText) shadowOf(editor).getView()).getText().toString();
        String secret = ManagementServer.sha256(("mtproxy:" + Management.token(activity)).getBytes("UTF-8")).substring(0, 32);
        assertEquals("tg://proxy?server=127.0.0.1&port=443&secret=" + secret, link);
        assertFalse(activity.getSharedPreferences("mtproxy", 0).getString("data", "").contains(secret));
        click(editor, AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + link, open.getAction() + " " + open.getDataString());
        RouteControls.editTelegram(activity);
        editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText("tg://proxy?server=127.0.0.1&port=443");
        click(editor, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(message("Не удалось сохранить. Проверь ссылку и формат secret."));
    }
}
