package de.talrolor.haveltec.ilockit.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Debug mode: the process log goes into files/logs, from where the send-logs screen zips it.
 */
public class Logging {

    private static final String LOG_TAG = Logging.class.getName();

    public static void startLogging(Context context) {
        File directory = new File(context.getFilesDir(), "logs");
        // An existing folder is not an error; mkdirs also returns false when there is nothing to
        // create.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(LOG_TAG, "startLogging: cannot create " + directory);
            return;
        }
        // One file per start, named by the time in milliseconds, so an earlier run's log is kept.
        File logFile = new File(directory, "log_" + System.currentTimeMillis() + ".txt");
        try {
            // Rotates at 1 MB, keeping 5 files.
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", logFile.getAbsolutePath(), "-r", "1024", "-n", "5"});
        } catch (IOException e) {
            Log.e(LOG_TAG, "startLogging: ", e);
        }
    }
}
