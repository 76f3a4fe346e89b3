package app.dordebex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Update checks against the server's /v2/update, with a verified download and install. */
final class Updates {
    static final AtomicBoolean running = new AtomicBoolean();

    static void schedule(Context c) {
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(1,
                new ComponentName(c, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(12 * 60 * 60 * 1000L).build());
    }

    /** Returns whether the check went on in the background; done then runs at its end. */
    static boolean refresh(Context context, boolean manual, Runnable done) {
        Context c = context.getApplicationContext();
        if (!running.compareAndSet(false, true)) {
            if (manual) Diagnostics.notice(c, "Проверка обновлений уже идёт.");
            return false;
        }
        new Thread(() -> {
            try {
                JSONObject release = Management.request("/v2/update", "", null);
                long version = release.getLong("versionCode");
                if (version <= c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode()) {
                    if (manual) Diagnostics.notice(c, "Установлена последняя версия.");
                } else if (!manual) {
                    SharedPreferences p = c.getSharedPreferences("updates", Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    if (UpdateRules.notifyDue(version, p.getLong("notifiedVersion", -1), now, p.getLong("notifiedAt", 0))) {
                        notify(c, new Notification.Builder(c, "updates")
                                .setContentTitle("Доступна новая версия " + release.optString("version"))
                                .setContentText("Открой приложение и нажми «Проверить обновления».")
                                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                                        PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true));
                        p.edit().putLong("notifiedVersion", version).putLong("notifiedAt", now).apply();
                    }
                } else install(c, download(c, release));
            } catch (Exception error) {
                if (manual) Diagnostics.notice(c, "Не удалось обновить приложение. Проверь соединение и попробуй позже.");
            } finally {
                running.set(false);
                if (done != null) done.run();
            }
        }, "updates").start();
        return true;
    }

    static File download(Context c, JSONObject release) throws Exception {
        String path = release.getString("path"), hash = release.getString("sha256");
        long size = release.getLong("size");
        if (!UpdateRules.validPath(path) || !UpdateRules.validHash(hash) || size <= 0 || size > UpdateRules.MAX_BYTES)
            throw new IOException("Invalid release");
        Diagnostics.notice(c, "Загружаю обновление…");
        File file = new File(c.getCacheDir(), "update.apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = (HttpURLConnection) ApiConnection.open(new URL(Management.BASE + path));
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                int read, shown = -1;
                while ((read = in.read(buffer)) != -1) {
                    received += read;
                    if (received > size) throw new IOException("Release larger than announced");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    int percent = UpdateRules.progress(received, size);
                    if (percent != shown) {
                        shown = percent;
                        notify(c, new Notification.Builder(c, "updates").setContentTitle("Загрузка обновления")
                                .setProgress(100, percent, false).setOngoing(true));
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
                if (received != size || !hex.toString().equalsIgnoreCase(hash)) throw new IOException("Release hash mismatch");
            }
        } catch (Exception error) {
            file.delete();
            c.getSystemService(NotificationManager.class).cancel(2);
            throw error;
        } finally {
            connection.disconnect();
        }
        return file;
    }

    static void install(Context c, File file) throws Exception {
        c.getSystemService(NotificationManager.class).cancel(2);
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                session.fsync(out);
            }
            c.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    // The system asks the user to confirm; anything else but success is a failure.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
                        context.startActivity(((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    else if (status != PackageInstaller.STATUS_SUCCESS)
                        Diagnostics.notice(context, "Обновление не установлено.");
                }
            }, new IntentFilter("app.dordebex.mobile.INSTALL"), Context.RECEIVER_NOT_EXPORTED);
            session.commit(PendingIntent.getBroadcast(c, id, new Intent("app.dordebex.mobile.INSTALL").setPackage(c.getPackageName()),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
        file.delete();
        Diagnostics.notice(c, "Обновление загружено и проверено. Подтверди установку.");
    }

    static void notify(Context c, Notification.Builder builder) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_LOW));
        manager.notify(2, builder.setSmallIcon(R.drawable.icon).build());
    }
}
