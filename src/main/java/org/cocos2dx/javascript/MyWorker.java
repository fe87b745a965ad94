/*
 * Defines the job MyFirebaseMessaging queues for data messages; doWork only logs and returns
 * success, so WorkManager marks it finished and does not retry it.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "Tongits Gold: ";

    public MyWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
