/*
 * A WorkManager worker for push work that only logs a line and reports success at once. It does no
 * other work, so the work is never retried.
 */
package com.pn.sdk.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pn.sdk.utils.PnLog;

/**
 * The long-running work of a push message, scheduled by PnFirebaseMessagingService.scheduleJob.
 */
public class PnWorker extends Worker {
    private static final String TAG = "PnSDK PnWorker";

    public PnWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PnLog.d(TAG, "Performing long running task in scheduled job");
        // Success marks the work finished, so WorkManager does not run it again.
        return Result.success();
    }
}
