/*
 * Tests the update check against APK files written into a fresh temporary folder that the stub
 * server lists. release writes a file of given version and size, runJob runs UpdateJob as the
 * scheduler would and waits for it to finish, and the remaining tests use the manual check button
 * or call Updates.download directly.
 */
package app.dordebex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdatesTest extends ScreenCase {
    @Before public void releases() throws Exception {
        Host.server.releases = Files.createTempDirectory("releases").toFile();
    }

    static void release(String version, int size) throws IOException {
        byte[] content = new byte[size];
        // Seeding with the size makes the bytes repeatable, so equal sizes give identical files
        // and hashes.
        new Random(size).nextBytes(content);
        Files.write(new File(Host.server.releases, "Free-Internet-" + version + "-arm64.apk").toPath(), content);
    }

    boolean runJob() {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // A true result from onStartJob means the work goes on off the main thread, so the looper
        // is pumped until the job reports it finished.
        return job.onStartJob(null) && Host.pump(() -> shadowOf(job).getIsJobFinished(), 10_000);
    }

    @Test public void theScheduledJobNotifiesANewReleaseOncePerDay() throws Exception {
        assertEquals(UpdateJob.class.getName(),
                activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        release("0.2.19", 10);
        release("0.2.20", 10);
        assertTrue(runJob());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Доступна новая версия 0.2.20",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();
        // A second run straight after must post nothing, since the same release was already
        // announced that day.
        assertTrue(runJob());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void theManualCheckSaysWhenNothingIsNewer() throws Exception {
        release("0.2.19", 10);
        Host.press(activity, "Проверить обновления");
        assertTrue(Host.pump(() -> "Установлена последняя версия.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    @Test public void theManualCheckDownloadsVerifiesAndInstallsANewerRelease() throws Exception {
        release("0.2.20", 300_000);
        Host.press(activity, "Проверить обновления");
        assertTrue(Host.pump(() -> ShadowToast.showedToast("Обновление загружено и проверено. Подтверди установку."), 10_000));
        // A verified download opens one installer session, and the cached APK must be gone
        // afterwards.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }

    @Test public void aDownloadWhoseHashDiffersIsRefused() throws Exception {
        release("0.2.20", 1000);
        JSONObject announced = Management.request("/v2/update", "", null);
        assertEquals(1000, announced.getInt("size"));
        Updates.download(activity, announced).delete();
        // A hash of 64 zeros cannot match the file, so the download must throw and leave no cached
        // APK.
        announced.put("sha256", "0".repeat(64));
        assertThrows(IOException.class, () -> Updates.download(activity, announced));
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }
}
