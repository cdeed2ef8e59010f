package com.evrizo.mobile.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import database.DatabaseHelper;
import logging.Logger2;
import network.RequestQueueHolder;

public class JobSchedulerService extends JobService {

    /**
     * Runs on the main thread. msg.what is the job id: only ids 100 and 101 purge and then finish
     * the job, and other ids are consumed without calling jobFinished.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 100:
                case 101:
                    {
                    purgeCaches();
                    // false means the job is not asked to be rescheduled after this run.
                    jobFinished((JobParameters) msg.obj, false);
                    break;
                }
            }
            return true;
        }
    });

    private void purgeCaches () {

        // The purge time is stored only after all three purges have run, and only when a purge is
        // due.
        if (shouldPurgeCaches())
        {
            Logger2.log("JobSchedulerService", "Purged volley: " + RequestQueueHolder.getInstance(getApplicationContext()).purge());
            Logger2.log("JobSchedulerService", "Purged sql: " + new DatabaseHelper(getApplicationContext()).purge());
            Logger2.log("JobSchedulerService", "Purged files: " + LogFileCleaner.getInstance(getApplicationContext()).purge());
            AppSettings.getInstance().setLong(AppSettings.SettingKey.CachePurgedTime,System.currentTimeMillis());
        }
    }

    private boolean shouldPurgeCaches()
    {
        return DateFormatter.isCachePurgeDue(EvrizoApplication.getInstance());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        //return false if the job has been completed
        //return true if the job has not been completed and there is some processing going on in background
        handler.sendMessage(Message.obtain(handler, params.getJobId(), params));
        // The work is finished later on the handler, which must call jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        //return true if the job has to be schedule again
        //return false if the job has not to be schedule again
        handler.removeMessages(params.getJobId());
        return false;
    }
}
