package app.dordebex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends ScreenCase {
    @Test public void mainScreenShowsStatusAndEveryControl() {
        Host.pump(() -> false, 100);
        assertTrue(text(activity.getWindow().getDecorView()).contains("Не подключено"));
        for (String label : new String[]{"Подключиться", "Приложения через VPN", "Маршруты VPN", "Telegram MTProxy",
                "Поделиться приложением", "Журнал ошибок", "Отправить журнал сейчас", "Статистика подключения",
                "Отчёт в поддержку", "Администратор", "Проверить обновления"})
            assertNotNull(label, Host.find(activity.getWindow().getDecorView(), label));
        assertEquals("Диагностика подключения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void appSelectionListsLauncherAppsWithDefaultsAndSavesChoice() {
        Host.press(activity, "Приложения через VPN");
        AlertDialog d = dialog("Только выбранные — через VPN");
        assertEquals(Arrays.asList("Telegram", "YouTube", "Заметки"), Arrays.asList(shadowOf(d).getItems()));
        assertTrue(d.getListView().isItemChecked(0) && d.getListView().isItemChecked(1) && !d.getListView().isItemChecked(2));
        d.getListView().performItemClick(null, 2, 2);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.of("org.telegram.messenger", "com.google.android.youtube", "com.example.notes"), AppSelection.selected(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Выбрано приложений: 3"));
    }

    @Test public void appSelectionIsRefusedWhileConnected() {
        TunnelService.enabled = true;
        Host.press(activity, "Приложения через VPN");
        assertEquals("Сначала отключи VPN, затем измени список приложений.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void routesDialogSavesModeOnlyWhileDisconnected() {
        Host.press(activity, "Маршруты VPN");
        shadowOf(dialog("Маршруты VPN")).clickOnItem(3);
        assertEquals("relay2", activity.getSharedPreferences("routes", 0).getString("mode", null));
        assertEquals("Режим сохранён. Нажми «Подключиться».", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.press(activity, "Маршруты VPN");
        shadowOf(dialog("Маршруты VPN")).clickOnItem(4);
        assertEquals("Сначала подключи VPN.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void shareOpensTheChooserWithTheLandingPage() {
        Host.press(activity, "Поделиться приложением");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppSharing.LANDING_URL));
    }

    @Test public void errorLogDialogTurnsSendingOffAndOnAndEmptiesTheQueue() {
        Diagnostics.record(activity, "engine", new IOException());
        Host.press(activity, "Журнал ошибок");
        click(dialog("Журнал ошибок"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(Diagnostics.enabled(activity));
        assertEquals("[]", activity.getSharedPreferences("diagnostics", 0).getString("queue", null));
        Diagnostics.record(activity, "engine", new IOException());
        assertEquals("[]", activity.getSharedPreferences("diagnostics", 0).getString("queue", null));
        Host.press(activity, "Журнал ошибок");
        AlertDialog d = dialog("Журнал ошибок");
        assertEquals("Включить отправку", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Diagnostics.enabled(activity));
    }
}
