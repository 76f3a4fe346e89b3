/*
 * Shares the link to a public download page through the system share sheet, but only when
 * LANDING_URL passes hasPublicLanding; otherwise it shows a notice and stops. If no activity can
 * take the chooser, it falls back to a dialog that shows the URL and can copy it to the clipboard.
 */
package app.dordebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class AppSharing {
    /** Public Android landing page with version/download instructions. */
    static final String LANDING_URL = "https://secure-connection.example/";

    /**
     * Accepts only an https URL with a host and no user info, query or fragment, whose path is not
     * under /connect/, /s/, /enroll or /v2/ and does not end in .apk; the current value has path
     * "/" and passes.
     */
    static boolean hasPublicLanding() {
        Uri u = Uri.parse(LANDING_URL);
        String p = u.getPath();
        return "https".equals(u.getScheme()) && u.getHost() != null
                && u.getUserInfo() == null && u.getQuery() == null && u.getFragment() == null
                && p != null && !p.startsWith("/connect/") && !p.startsWith("/s/")
                && !p.startsWith("/enroll") && !p.startsWith("/v2/") && !p.endsWith(".apk");
    }

    static void show(Activity activity) {
        if (!hasPublicLanding()) {
            Diagnostics.notice(activity, "Публичная страница скачивания ещё не настроена.");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Secure Connection — скачать приложение")
                .putExtra(Intent.EXTRA_TITLE, "Secure Connection")
                .putExtra(Intent.EXTRA_TEXT, "Secure Connection — приложение для Android. "
                        + "Актуальная версия и инструкция по установке:\n" + LANDING_URL);
        try {
            activity.startActivity(Intent.createChooser(send, "Поделиться Secure Connection"));
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(activity)
                    .setTitle("Ссылка на скачивание")
                    .setMessage(LANDING_URL)
                    .setPositiveButton("Скопировать ссылку", (d, w) -> {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Without a clipboard service nothing is copied and no notice appears.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("Secure Connection", LANDING_URL));
                            Diagnostics.notice(activity, "Ссылка скопирована");
                        }
                    })
                    .setNegativeButton("Закрыть", null)
                    .show();
        }
    }
}
