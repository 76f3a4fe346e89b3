/*
 * Outside the ":engine" process, installs a crash handler that records the throwable through
 * Diagnostics, then flushes diagnostics and schedules updates.
 */
package app.dordebex.mobile;

import android.app.Application;

public class FreeApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        if (getProcessName().endsWith(":engine")) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Diagnostics.record(this, "crash", throwable);
            // Without an earlier handler, the process ends itself.
            if (previous != null) previous.uncaughtException(thread, throwable);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(1); }
        });
        Diagnostics.flush(this);
        Updates.schedule(this);
    }
}
