package de.talrolor.haveltec.ilockit.network;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class NetworkWorkerStarter {

    public static final String UPLOAD_POSITION_WORK = "UPLOAD_POSITION";

    /**
     * Enqueues one upload of the given cached positions (JSON list) as the worker's input "data".
     * Each call holds all cached rows of the lock, so a newer one replaces a pending one.
     */
    public static void onTimeUploadPosition(Context context, String positions) {
        // Data holds at most 10240 bytes; a longer position list makes build() throw.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadPositionWorker.class)
                .setInputData(new Data.Builder().putString("data", positions).build())
                .addTag(UPLOAD_POSITION_WORK)
                .build();
        // REPLACE cancels an unfinished upload of this name before the new one is queued.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_POSITION_WORK, ExistingWorkPolicy.REPLACE, request);
    }
}
