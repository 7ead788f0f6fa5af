/*
 * Lets the user write a message and send every log file from the app's private logs directory as
 * one zip attachment. The submit button requires a non-empty message, then sendLogFile calls
 * createZipFile. createZipFile writes log_report.zip into that same directory and returns it, or
 * returns null after a toast when there are no logs or writing fails. The zip is shared as a
 * FileProvider URI through a send chooser, with the message and the device and lock details from
 * phoneInformations in the body.
 */
package de.talrolor.haveltec.ilockit.screens.send_logs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLogsActivity extends BaseActivity {

    private TextInputEditText etMessage;
    private Button btnSendLog;

    private static final String LOG_TAG = SendLogsActivity.class.getName();
    private static final int REQUEST_CODE_SEND_LOGS = 523;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log);

        etMessage = findViewById(R.id.activity_send_logs_message_et);
        btnSendLog = findViewById(R.id.activity_send_logs_submit_btn);

        btnSendLog.setOnClickListener(v -> {

            // An empty message blocks sending and shows an inline error on the field instead.
            if(etMessage.getText().toString().isEmpty()) {
                etMessage.setError(getString(R.string.error_maiL_msg_empty));
                return;
            }
            sendLogFile();

        });
    }

    private void sendLogFile(){
        File zipFile = createZipFile();
        // Null means no archive was produced, so no chooser is opened.
        if(zipFile == null) {
            ToastHelper.makeToast(this, getString(R.string.toast_dir_contains_no_logs), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            return;
        }
        Log.d(LOG_TAG, "sendLogFile: " + zipFile.getAbsolutePath());
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log Report");
        // The zip sits in internal storage, so it is passed as a content URI through the
        // FileProvider authority, which must match the provider the app declares; the grant flags
        // below let the receiving app open it.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "de.talrolor.haveltec.ilockit.provider", zipFile) );
        emailIntent.putExtra(Intent.EXTRA_TEXT, etMessage.getText().toString() + "\n\n" + phoneInformations() + "\n\n" + "Log files automatically attached");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // ActivityNotFoundException is caught in case nothing can handle the chooser.
            startActivityForResult(Intent.createChooser(emailIntent, "Send logs..."), REQUEST_CODE_SEND_LOGS);
        }
        catch (android.content.ActivityNotFoundException ex) {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
        }

    }

    /**
     * Reads firmware version and name from the current lock held by StartApplication, plus the app
     * version.
     */
    private String phoneInformations() {
        String msg = "manufacturer: " + Build.MANUFACTURER +
                "\nModel: " + Build.MODEL +
                "\nAndroid-API-Version: " + Build.VERSION.SDK_INT +
                "\nAndroid-Version: " + Build.VERSION.RELEASE +
                "\nFirmware-Version: " + StartApplication.getLock().getFirmwareVersion() +
                "\nLock-Name: " + StartApplication.getLock().getName() +
                "\nApp-Version: " + StartApplication.getAppVersion();
        return msg;
    }

    private File createZipFile() {
        // A 1 KB copy buffer reused for every file.
        byte[] buffer = new byte[1024];
        String zipFileName = getFilesDir() + "/logs/log_report.zip";
        // listFiles returns null when the directory does not exist; logs.length below then throws
        // and lands in the NullPointerException catch.
        File[] logs = new File(getFilesDir() + "/logs").listFiles();

        try {
            Log.d(LOG_TAG, "createZipFile: logs length " + logs.length);
            if(logs.length == 0) return null;

            // Overwrites any earlier log_report.zip at the same path.
            FileOutputStream fos = new FileOutputStream(zipFileName);
            ZipOutputStream zos = new ZipOutputStream(fos);

            for(int i = 0; i < logs.length; i++){
                // Files whose name contains .zip, such as a previous log_report.zip, are skipped
                // so an archive is never packed into itself.
                if (!logs[i].getName().contains(".zip")) {
                    Log.d(LOG_TAG, "createZipFile: files " + logs[i].getName());
                    FileInputStream in = new FileInputStream(logs[i]);
                    zos.putNextEntry(new ZipEntry(logs[i].getName()));
                    int len;
                    // read returns -1 at end of file; each chunk of len bytes goes into the
                    // current entry.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    in.close();
                }
            }
            // Closing writes the zip's central directory; the archive is only complete after this.
            zos.close();
            Log.d(LOG_TAG, "zip file created");
            return new File(getFilesDir() + "/logs/log_report.zip");
        }catch (IOException e) {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            return null;
        }
        catch (NullPointerException e) {
            // logs directory missing
            ToastHelper.makeToast(this, getString(R.string.toast_dir_contains_no_logs), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            return null;
        }
    }

}
