/*
 * Runs Updates.refresh as a scheduled job; the refresh callback finishes the job without
 * rescheduling, and the result says whether work continues.
 */
package app.dordebex.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class UpdateJob extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    return Updates.refresh(getApplicationContext(), false, () -> jobFinished(params, false));
  }
  @Override public boolean onStopJob(JobParameters params) {
    return true; // Ask the system to reschedule the job.
  }
}
