/*
 * Stand-in for Firebase JobDispatcher's JobService (the dispatcher can't be had here). A job is run
 * by starting its service: startService(new Intent(context, TheJobService.class).putExtras(extras)).
 * Each start builds JobParameters from the intent's extras and calls onStartJob on the main thread;
 * the service stops once every started job is finished (onStartJob returned false, or jobFinished
 * was called). Nothing is rescheduled.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {

    /** Jobs still running, and the id of the latest start, for stopping the service. */
    private final Set<JobParameters> running = new HashSet<>();
    private int lastStartId;

    /** Runs the job; returns true when work goes on and jobFinished will be called later. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called for a job still running when the service is destroyed. */
    public abstract boolean onStopJob(JobParameters job);

    /** Marks the job done; needsReschedule is ignored, as there is no scheduler here. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (running.remove(job) && running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        final String tag = intent != null && intent.getAction() != null
                ? intent.getAction() : getClass().getName();
        JobParameters job = new JobParameters() {
            @Override
            public Bundle getExtras() {
                return extras;
            }

            @Override
            public String getTag() {
                return tag;
            }
        };
        lastStartId = startId;
        running.add(job);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : running) {
            // Whatever onStopJob returns is ignored here, while the real dispatcher reschedules
            // the job when it returns true.
            onStopJob(job);
        }
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
