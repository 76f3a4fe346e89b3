/*
 * Records failures as small JSON entries in a private preferences queue that holds at most 32, and
 * uploads them one at a time by HTTPS POST to the errors endpoint on a background thread. The
 * record and flush methods and the upload thread's queue reads and removals all lock on the class,
 * so their read-modify-write steps on the queue never interleave, while the network call itself
 * runs outside the lock. The shared sending flag allows one upload at a time, and lastAttempt
 * limits automatic flushes to one a minute. Manual flushes skip that limit and report progress by
 * toast. The dialog in show toggles the enabled preference and always empties the queue.
 */
package app.dordebex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
  /**
   * Set by flush before the upload thread starts and cleared in that thread's finally block under
   * the class lock.
   */
  static boolean sending;
  /**
   * Epoch milliseconds of the last flush that reached the queue check, whether or not anything was
   * sent.
   */
  static long lastAttempt;

  static boolean enabled(Context ctx) {
    // Defaults to true when the preference was never written.
    return ctx.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("enabled", true);
  }

  /**
   * Every exception, including JSON or storage errors, is swallowed, so recording a failure can
   * never raise a new one in the caller.
   */
  static synchronized void record(Context ctx, String stage, Throwable ex) {
    try {
      if (!enabled(ctx)) return;
      // Order matters: SSLException and the socket exceptions are all IOExceptions, so they must
      // be tested before the generic io branch.
      var kind = ex instanceof SSLException ? "tls"
              : ex instanceof SecurityException ? "permission"
              : ex instanceof SocketException || ex instanceof UnknownHostException
              || ex instanceof SocketTimeoutException ? "network"
              : ex instanceof IOException ? "io" : "internal";
      // The random id is what the upload thread later uses to remove exactly this entry after the
      // server answers.
      var item = new JSONObject()
              .put("id", UUID.randomUUID().toString()).put("platform", "android")
              .put("version", Management.VERSION).put("stage", stage).put("kind", kind)
              .put("os", Build.VERSION.SDK_INT).put("occurred", System.currentTimeMillis());
      var prefs = ctx.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
      // A missing queue key parses as an empty array.
      var saved = new JSONArray(prefs.getString("queue", "[]"));
      var next = new JSONArray();
      // Keep only the newest 31 saved entries so the queue holds at most 32.
      for (var i = Math.max(0, saved.length() - 31); i < saved.length(); i++) next.put(saved.get(i));
      next.put(item);
      prefs.edit().putString("queue", next.toString()).commit();
    } catch (Exception ignored) {
    }
  }

  static void notice(Context ctx, String text) {
    // Posted to the main looper so the upload thread can show toasts too.
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
  }

  static void flush(Context ctx) {
    // Automatic variant: silent and throttled.
    flush(ctx, false);
  }

  static synchronized void flush(Context ctx, boolean manual) {
    // The application context is used so the background thread keeps no Activity alive.
    var app = ctx.getApplicationContext();
    if (!enabled(app)) {
      if (manual) notice(app, "Отправка отключена. Включи её в настройках журнала ошибок.");
      return;
    }
    if (sending) {
      if (manual) notice(app, "Журнал уже отправляется…");
      return;
    }
    // For example, if the last attempt was 30 seconds ago an automatic flush returns here; a
    // manual one carries on.
    if (!manual && System.currentTimeMillis() - lastAttempt < 60_000) return;
    try {
      if (new JSONArray(app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getString("queue", "[]"))
              .length() == 0) {
        if (manual) notice(app, "Новых ошибок нет — журнал пуст или уже отправлен.");
        // An empty queue still counts as an attempt, so the next automatic check waits a full
        // minute.
        lastAttempt = System.currentTimeMillis();
        return;
      }
    } catch (Exception ex) {
      if (manual) notice(app, "Не удалось прочитать журнал.");
      return;
    }
    sending = true;
    lastAttempt = System.currentTimeMillis();
    if (manual) notice(app, "Отправляем ошибки…");
    new Thread(() -> {
      var sent = 0;
      var failed = false;
      try {
        // A manual run may send up to 32 entries, enough to drain a full queue; an automatic run
        // sends at most 4.
        for (var attempt = 0; attempt < (manual ? 32 : 4); attempt++) {
          String item;
          // The lock is held only to read the head entry, so record can append while the POST is
          // in flight.
          synchronized (Diagnostics.class) {
            if (!enabled(app)) break;
            var queue = new JSONArray(app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getString("queue", "[]"));
            if (queue.length() == 0) break;
            // The oldest entry is always the one sent.
            item = queue.getJSONObject(0).toString();
          }
          var connection = (HttpsURLConnection) ApiConnection.open(new URL(Management.BASE + "/errors"));
          try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            var bytes = item.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (var output = connection.getOutputStream()) {
              output.write(bytes);
            }
            var code = connection.getResponseCode();
            // A rejected (400) entry is dropped from the queue as well, but counts as not accepted.
            if (code == 200 || code == 400) {
              if (code == 200) sent++;
              else failed = true;
              synchronized (Diagnostics.class) {
                var prefs = app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
                var queue = new JSONArray(prefs.getString("queue", "[]"));
                var next = new JSONArray();
                // Removal is by id rather than by position because record may have trimmed or
                // appended entries during the POST; if the entry was already trimmed away, nothing
                // is removed.
                var sentId = new JSONObject(item).getString("id");
                for (var index = 0; index < queue.length(); index++) {
                  if (!sentId.equals(queue.getJSONObject(index).getString("id")))
                    next.put(queue.get(index));
                }
                prefs.edit().putString("queue", next.toString()).commit();
              }
            } else {
              // Any other status ends the run and leaves the entry at the head for the next
              // attempt.
              failed = true;
              break;
            }
          } finally {
            connection.disconnect();
          }
        }
      } catch (Exception ex) {
        // This path returns after the finally block clears sending, so only this message is shown,
        // not the summary below.
        if (manual) notice(app, "Не всё отправлено. Попробуй позже. Принято записей: " + sent);
        return;
      } catch (Error error) {
        if (manual) notice(app, failed ? "Не всё отправлено. Попробуй позже. Принято записей: " + sent
                : sent > 0 ? "Ошибки отправлены на сервер. Записей: " + sent : "Отправка остановлена.");
        // The error is reported first and then rethrown.
        throw error;
      } finally {
        synchronized (Diagnostics.class) {
          sending = false;
        }
      }
      if (manual) notice(app, failed ? "Не всё отправлено. Попробуй позже. Принято записей: " + sent
              : sent > 0 ? "Ошибки отправлены на сервер. Записей: " + sent : "Отправка остановлена.");
    }, "diagnostics").start();
  }

  static void show(Activity a) {
    new AlertDialog.Builder(a)
            .setTitle("Журнал ошибок")
            .setMessage("Только код и этап ошибки, версия приложения, версия системы и время. "
                    + "Без ключей, адресов посещённых сайтов и переписки. До 32 ошибок хранятся "
                    + "на телефоне и отправляются на наш VPS при работе приложения. На сервере — "
                    + "до 7 дней. Отправка сейчас " + (enabled(a) ? "включена" : "выключена") + ".")
            .setPositiveButton(enabled(a) ? "Выключить отправку" : "Включить отправку", (d, n) -> {
              // The toggle and the queue reset are written in one synchronous commit.
              a.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit().putBoolean("enabled", !enabled(a))
                      .putString("queue", "[]").commit();
            })
            .setNegativeButton("Закрыть", null)
            .show();
  }
}
