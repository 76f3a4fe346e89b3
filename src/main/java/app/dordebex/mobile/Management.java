/*
 * Reports device status, sends support reports and shows an administrator view, all through one
 * HTTP JSON endpoint used alongside the VPN tunnel. Each request goes through request, carrying a
 * per-install ID kept in shared preferences and a bearer token taken from the user-info part of
 * the stored profile. tick sends throttled heartbeats on a worker thread and resends any pending
 * support draft; error and the dialog buttons zero the shared timestamp so the next tick is not
 * throttled. The prompt methods read TunnelService.state and preference flags to decide whether to
 * show consent, network, error or admin dialogs, and loadAdmin fetches off the UI thread before
 * posting its dialog back with runOnUiThread.
 */
package app.dordebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Management {
    /**
     * The system property "dordebex.base" overrides the built-in default, and every path passed to
     * request is appended to this value.
     */
    static final String BASE = System.getProperty("dordebex.base", "https://203.0.113.10:8443");
    static final String VERSION = "0.2.19";
    /**
     * Set by tick before the worker starts and cleared in the worker's finally, so at most one
     * heartbeat thread from tick runs at a time.
     */
    static volatile boolean busy;
    /**
     * Wall-clock time when the last heartbeat was started; setting it to 0 makes the next tick
     * skip the interval check.
     */
    static long last;
    /**
     * Tunnel state at the last heartbeat; a different current state sends a heartbeat even inside
     * the interval.
     */
    static String lastState = "";
    /**
     * errorId of the last error dialog, so promptError shows each recorded error only once.
     */
    static String shown = "";
    static boolean noticeShown;
    static boolean networkShown;
    /**
     * elapsedRealtime when a waiting or reconnecting episode was first seen; 0 means no episode is
     * in progress.
     */
    static long networkWarningSince;
    static AlertDialog networkDialog;
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("management", Context.MODE_PRIVATE);
    }
    /**
     * Synchronized so two first-time callers cannot generate and store different IDs; commit
     * writes synchronously, so the ID is stored before it is returned.
     */
    static synchronized String device(Context c) {
        String d = prefs(c).getString("device", null);
        if (d != null) return d;
        d = UUID.randomUUID().toString();
        prefs(c).edit().putString("device", d).commit();
        return d;
    }
    /**
     * Returns "" when no profile is stored; otherwise it returns the user-info part of the profile
     * URI, which request sends as the bearer token.
     */
    static String token(Context c) throws Exception {
        String p = ProfileStore.load(c);
        return p == null ? "" : android.net.Uri.parse(p).getUserInfo();
    }
    /**
     * Sends a POST when body is non-null and the default GET otherwise. Redirects are not
     * followed, so a 3xx reply fails the same way as any other non-200 code.
     */
    static JSONObject request(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) ApiConnection.open(new URL(BASE + path));
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        // An empty token means the request is sent without an Authorization header.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] content = body.toString().getBytes("UTF-8");
                // The body length is known in advance, so it is streamed with a fixed
                // Content-Length rather than buffered by the connection.
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(content);
                }
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // The size limit is checked after each chunk, so up to one 4096-byte buffer past
                // the limit can be read: 999,000 buffered plus 4,096 gives 1,003,096, which
                // throws.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Refuse oversized responses.
                    if (output.size() > 1_000_000) throw new IOException();
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every exception path, so each call releases its own
            // connection.
            connection.disconnect();
        }
    }
    /**
     * Example: with consent given, a fast link, state "connected" and the last heartbeat 20 s ago,
     * it returns; if the state has changed to "error", it sends anyway.
     */
    static synchronized void tick(Context c) {
        if (!prefs(c).getBoolean("telemetryConsent", false)) return;
        // Report less often on slow or reconnecting links, but immediately on a state change.
        boolean slow = ConnectionPolicy.slow(TunnelService.ping) ||
                TunnelService.state.equals("reconnecting");
        // Slow links and reconnecting use 60 s between heartbeats; otherwise 30 s.
        long interval = slow ? 60_000L : 30_000L;
        if (busy || (System.currentTimeMillis() - last < interval &&
                lastState.equals(TunnelService.state))) return;
        // Updated before the thread runs, so a failed heartbeat still waits out a full interval
        // unless the state changes.
        last = System.currentTimeMillis();
        lastState = TunnelService.state;
        busy = true;
        // The worker holds only the application context, not the calling component.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                String token = token(app);
                // No profile means nothing is sent; finally still clears busy.
                if (token.isEmpty()) return;
                Set<String> selected = AppSelection.selected(app);
                // count is the number of selected apps. The app names are sent only when shareApps
                // is on; otherwise "apps" is an explicit JSON null.
                JSONObject heartbeat = new JSONObject()
                        .put("device", device(app))
                        .put("state", TunnelService.state)
                        .put("version", VERSION)
                        .put("count", selected.size())
                        .put("error", prefs(app).getString("error", ""));
                heartbeat.put("apps", prefs(app).getBoolean("shareApps", false)
                        ? new JSONArray(selected) : JSONObject.NULL);
                JSONObject result = request("/v2/heartbeat", token, heartbeat);
                // getString throws if the reply has no "id", which also skips the draft resend
                // below.
                prefs(app).edit().putString("publicId",
                        result.getString("id")).apply();
                // Resend a support report that could not be delivered earlier.
                String draft = prefs(app).getString("support", "");
                // The draft is removed only after the send succeeds, and only if it is still this
                // draft. If it throws, the draft stays for the next heartbeat.
                if (!draft.isEmpty()) {
                    request("/v2/support", token, new JSONObject(draft));
                    // Compares against the stored value because support may have written a newer
                    // draft while this one was being sent.
                    if (prefs(app).getString("support", "").equals(draft))
                        prefs(app).edit().remove("support").apply();
                }
            } catch (Exception ignored) {
            } finally {
                busy = false;
            }
        }, "device-status").start();
    }
    /**
     * Stores "stage/kind" with a fresh errorId so promptError treats it as a new error, then
     * zeroes last so tick sends at once.
     */
    static void error(Context c, String stage, String kind) {
        prefs(c).edit().putString("error", stage + "/" + kind)
                .putString("errorId", UUID.randomUUID().toString()).apply();
        last = 0;
        tick(c);
    }
    static void clear(Context c) {
        // Only the error text is emptied; errorId stays, so an error already shown is not shown
        // again.
        prefs(c).edit().putString("error", "").apply();
    }
    static void support(Context c) {
        try {
            // With no stored error, "manual/manual" is used. "connect/timeout" splits into stage
            // "connect" and kind "timeout"; "" after clear, or "a/b/c", does not give two parts
            // and falls back to "manual".
            String value = prefs(c).getString("error", "manual/manual");
            String[] parts = value.split("/");
            JSONObject report = new JSONObject()
                    .put("device", device(c))
                    .put("id", UUID.randomUUID().toString())
                    .put("stage", parts.length == 2 ? parts[0] : "manual")
                    .put("kind", parts.length == 2 ? parts[1] : "manual");
            // The draft is committed before sending, so if delivery fails, tick's resend in the
            // heartbeat thread picks it up.
            prefs(c).edit().putString("support", report.toString()).commit();
            new Thread(() -> {
                try {
                    // token is read inside the thread; if it or the send throws, the user is told
                    // the report was saved for later.
                    request("/v2/support", token(c), report);
                    if (prefs(c).getString("support", "").equals(
                            report.toString())) {
                        prefs(c).edit().remove("support").apply();
                    }
                    Diagnostics.notice(c,
                            "Отчёт принят службой поддержки.");
                } catch (Exception ignored) {
                    Diagnostics.notice(c,
                            "Отчёт сохранён и будет отправлен, когда появится связь.");
                }
            }, "support").start();
        } catch (Exception ignored) {
            Diagnostics.notice(c, "Не удалось создать отчёт.");
        }
    }
    /**
     * The positive button toggles shareApps and the neutral one toggles telemetryConsent; the
     * message text changes with the current shareApps value.
     */
    static void privacy(Activity a) {
        boolean share = prefs(a).getBoolean("shareApps", false);
        new AlertDialog.Builder(a)
                .setTitle("Статистика подключения")
                .setMessage("Администратор видит технический ID устройства, состояние VPN, " +
                        "скорость профиля, число выбранных приложений и коды ошибок. " +
                        "Без переписки и истории сайтов. Статус обновляется примерно каждые 30 секунд.\n\n" +
                        "Названия выбранных приложений сейчас " +
                        (share ? "передаются" : "не передаются") +
                        ". Их передачу можно включить добровольно. " +
                        "Статус хранится до 30 дней, отчёты — до 7 дней.")
                .setPositiveButton(share ? "Не передавать названия" :
                        "Разрешить названия", (x, y) -> {
                    prefs(a).edit().putBoolean("shareApps", !share).apply();
                    // Zeroing last lets the following tick report the new sharing choice without
                    // waiting out the interval.
                    last = 0;
                    tick(a);
                })
                .setNeutralButton("Статус: вкл/выкл", (x, y) -> {
                    // Turning consent off needs no tick, since tick returns at its consent check.
                    boolean next = !prefs(a).getBoolean("telemetryConsent", false);
                    prefs(a).edit().putBoolean("telemetryConsent", next).apply();
                    Diagnostics.notice(a,
                            next ? "Статистика включена" : "Статистика выключена");
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }
    /**
     * Nulling the field lets promptNetwork create a new dialog in a later episode.
     */
    static void dismissNetwork() {
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }
    }

    /**
     * Shows one dialog per waiting or reconnecting episode, and only after 8 s. Example: first
     * seen at elapsed 100,000; a call at 105,000 returns; one at 108,000 shows it. Any other state
     * dismisses it and resets both flags.
     */
    static void promptNetwork(Activity a) {
        String state = TunnelService.state;
        boolean active = state.equals("waiting") ||
                state.equals("reconnecting");
        if (!active) {
            dismissNetwork();
            networkShown = false;
            networkWarningSince = 0L;
            return;
        }
        if (networkWarningSince == 0L) {
            networkWarningSince = SystemClock.elapsedRealtime();
        }
        boolean waitedLongEnough = SystemClock.elapsedRealtime() -
                networkWarningSince >= 8_000L;
        // networkShown stays true after the user dismisses the dialog, so it does not reappear in
        // the same episode; isFinishing avoids showing on a closing activity.
        if (networkShown || networkDialog != null || !waitedLongEnough ||
                a.isFinishing()) return;
        networkShown = true;
        networkDialog = new AlertDialog.Builder(a)
                .setTitle("Соединение восстанавливается")
                .setMessage("Сеть изменилась или временно не отвечает. Приложение " +
                        "остаётся включённым и повторит подключение автоматически.")
                .setPositiveButton("Хорошо, жду", null)
                .setNeutralButton("Отправить отчёт", (x, y) -> support(a))
                .create();
        // Clears the field when the dialog closes by any route, so dismissNetwork does not act on
        // a closed dialog.
        networkDialog.setOnDismissListener((x) -> networkDialog = null);
        networkDialog.show();
    }

    /**
     * Shown at most once per process, and only while consent has not been given.
     */
    static void disclosure(Activity a) {
        if (noticeShown || prefs(a).getBoolean("telemetryConsent", false)) return;
        noticeShown = true;
        new AlertDialog.Builder(a)
                .setTitle("Диагностика подключения")
                .setMessage("Для поддержки можно передавать на наш сервер технический ID устройства, " +
                        "состояние VPN, количество выбранных приложений и код ошибки. " +
                        "Администратор сможет видеть статус и скорость профиля. " +
                        "История сайтов и переписка не передаются. " +
                        "Названия приложений выключены по умолчанию — их можно разрешить отдельно в настройках. " +
                        "Можно пользоваться VPN без передачи статуса.")
                .setPositiveButton("Разрешить", (x, y) -> {
                    // Calling tick right away sends the first heartbeat as soon as consent is
                    // given.
                    prefs(a).edit().putBoolean("telemetryConsent", true).apply();
                    tick(a);
                })
                .setNegativeButton("Пока без статистики", null)
                .show();
    }
    /**
     * Shows only while the tunnel is in "error" and only for an errorId not already shown.
     */
    static void promptError(Activity a) {
        String id = prefs(a).getString("errorId", "");
        if (!TunnelService.state.equals("error") || id.isEmpty() || id.equals(shown)) return;
        shown = id;
        new AlertDialog.Builder(a)
                .setTitle("Не удалось подключиться")
                .setMessage("Проверь интернет. Можно отправить технический отчёт в службу поддержки — " +
                        "описывать проблему не обязательно. Отчёт содержит код ошибки и ID устройства, " +
                        "без переписки и сайтов.")
                .setPositiveButton("Отправить отчёт", (x, y) -> support(a))
                .setNegativeButton("Позже", null)
                .show();
    }
    /**
     * A saved secret is used directly. Otherwise the user is asked for one, and the trimmed input
     * is tried with remember set, so it is saved only if the request succeeds.
     */
    static void admin(Activity a) {
        String saved = AdminSecret.get(a);
        if (saved.isEmpty()) {
            EditText field = new EditText(a);
            field.setSingleLine(true);
            field.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(a)
                    .setTitle("Вход администратора")
                    .setMessage("Вставь личный ключ администратора. Он не входит в общий APK.")
                    .setView(field)
                    .setPositiveButton("Войти", (x, y) ->
                            loadAdmin(a, field.getText().toString().trim(), true))
                    .setNegativeButton("Отмена", null).show();
        } else loadAdmin(a, saved, false);
    }
    static void loadAdmin(Activity a, String secret, boolean remember) {
        new Thread(() -> {
            try {
                JSONObject data = request("/v2/admin", secret, null);
                // Saving after a successful request keeps a rejected secret from being stored.
                if (remember) AdminSecret.save(a, secret);
                StringBuilder builder = new StringBuilder("Онлайн: ")
                        .append(data.getInt("online"))
                        .append("\nAndroid — по сигналу приложения; Happ — по активному профилю на сервере." +
                                "\nОдин общий ключ не позволяет точно разделить устройства. Скорость — на профиль.\n\n");
                JSONArray devices = data.getJSONArray("devices");
                // Each device adds its ID, status, time since its last signal, speed, selected-app
                // count, app names and error.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.getJSONObject(i);
                    builder.append(d.getString("id"))
                            .append(d.optString("source").equals("server") ? " · профиль / сервер" : "")
                            .append("\n")
                            .append(d.getBoolean("online") ? "Онлайн" :
                                    (d.getString("state").equals("error")
                                            ? "Ошибка подключения" : "Не в сети"))
                            .append(" · сигнал ")
                            .append(Math.max(0, System.currentTimeMillis() / 1000 -
                                    (long) d.getDouble("seen")))
                            .append(" с назад\n");
                    JSONObject speed = d.optJSONObject("speed");
                    // Speeds are divided by 1,000,000, so 25,000,000 prints as 25.00 Mbit/s.
                    builder.append(speed == null ? "Скорость: нет свежих данных\n" :
                            String.format(java.util.Locale.US,
                                    "↓ %.2f / ↑ %.2f Мбит/с%s\n",
                                    speed.optDouble("downlink") / 1_000_000.0,
                                    speed.optDouble("uplink") / 1_000_000.0,
                                    d.optBoolean("sharedProfile") ? " (общий профиль)" : ""));
                    builder.append("Выбрано приложений: ")
                            .append(d.getInt("count") < 0 ? "нет данных" : String.valueOf(d.getInt("count")))
                            .append("\n");
                    JSONArray apps = d.optJSONArray("apps");
                    if (apps != null) {
                        for (int j = 0; j < apps.length(); j++)
                            builder.append(apps.getString(j)).append("\n");
                    } else builder.append("Названия не предоставлены\n");
                    if (!d.optString("error").isEmpty())
                        builder.append("Ошибка: ").append(d.getString("error")).append("\n");
                    builder.append("\n");
                }
                builder.append(data.optBoolean("mailConfigured") ?
                        "Почтовый отправитель настроен" : "Почтовый отправитель ещё не настроен");
                JSONArray reports = data.getJSONArray("reports");
                builder.append("\nПоследние отчёты: ").append(reports.length());
                // The text is built on the worker thread and the views on the UI thread; a
                // finishing activity gets no dialog.
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    TextView text = new TextView(a);
                    text.setText(builder.toString());
                    text.setTextSize(13);
                    text.setPadding(24, 16, 24, 16);
                    ScrollView scroll = new ScrollView(a);
                    scroll.addView(text);
                    new AlertDialog.Builder(a)
                            .setTitle("Устройства онлайн")
                            .setView(scroll)
                            .setPositiveButton("Обновить",
                                    (x, y) -> loadAdmin(a, secret, false))
                            .setNeutralButton("Выйти",
                                    (x, y) -> AdminSecret.clear(a))
                            .setNegativeButton("Закрыть", null).show();
                });
            } catch (Exception ignored) {
                // Any failure, including a missing JSON field, ends here. Retrying clears the
                // saved secret so admin asks for it again.
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    new AlertDialog.Builder(a)
                            .setMessage("Нет доступа к статистике. Проверь ключ администратора и интернет.")
                            .setPositiveButton("Повторить ввод",
                                    (x, y) -> {
                                        AdminSecret.clear(a);
                                        admin(a);
                                    })
                            .setNegativeButton("Закрыть", null).show();
                });
            }
        }, "admin-status").start();
    }
}
