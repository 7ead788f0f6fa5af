package de.talrolor.haveltec.ilockit.network;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NetworkWorkerStarter {

    public static final String UPLOAD_POSITION_WORK = "UPLOAD_POSITION";

    /**
     * Enqueues the upload of the given cached positions (JSON list) as the workers' input "data".
     * A worker's input holds at most Data.MAX_DATA_BYTES, so the rows go in parts of half that,
     * which leaves room for the serialised form, one worker each. Each call holds all cached rows
     * of the lock, so a newer one replaces pending ones.
     */
    public static void onTimeUploadPosition(Context context, String positions) {
        List<OneTimeWorkRequest> requests = new ArrayList<>();
        JsonArray part = new JsonArray();
        int bytes = 0;
        for (JsonElement row : JsonParser.parseString(positions).getAsJsonArray()) {
            int rowBytes = row.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (part.size() > 0 && bytes + rowBytes > Data.MAX_DATA_BYTES / 2) {
                requests.add(uploadRequest(part));
                part = new JsonArray();
                bytes = 0;
            }
            part.add(row);
            bytes += rowBytes;
        }
        requests.add(uploadRequest(part));
        WorkManager.getInstance(context).beginUniqueWork(UPLOAD_POSITION_WORK, ExistingWorkPolicy.REPLACE, requests).enqueue();
    }

    private static OneTimeWorkRequest uploadRequest(JsonArray positions) {
        return new OneTimeWorkRequest.Builder(UploadPositionWorker.class)
                .setInputData(new Data.Builder().putString("data", positions.toString()).build())
                .addTag(UPLOAD_POSITION_WORK)
                .build();
    }
}
