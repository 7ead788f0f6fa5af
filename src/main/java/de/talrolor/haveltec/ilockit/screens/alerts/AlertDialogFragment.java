/*
 * Provides one reusable, non-cancelable alert dialog whose texts, task key and optional link are
 * passed as arguments. Each of the three buttons calls startTask with the task key and a click
 * constant. startTask picks a handler per task, which may dismiss the dialog, save a preference,
 * toggle Bluetooth, open system settings, Help or Logbook, write an automode command to the lock,
 * or report back to the host through AlertDialogListener. The listener is assigned in onAttach
 * only for four host activity types, and the handlers that call it depend on the dialog being
 * shown from one of those hosts.
 */
package de.talrolor.haveltec.ilockit.screens.alerts;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.settings.automode.SettingsAutomodeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.misc.SettingsMiscActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class AlertDialogFragment extends DialogFragment {
    private static final String LOG_TAG = AlertDialogFragment.class.getName();
    /**
     * Passed to the host activity's startActivityForResult, so the result is delivered to that
     * activity rather than to this fragment's onActivityResult.
     */
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;
    /**
     * Stays null unless onAttach recognises the host as one of the four listener activities.
     */
    private AlertDialogListener alertDialogListener;
    /**
     * Each task constant is the value stored under ALERT_DIALOG_FRAGMENT_TASK and matched in
     * startTask; the string values themselves are only compared.
     */
    public static final String ALERT_TASK_PRE_ALARM = "PRE_ALARM";
    public static final String ALERT_TASK_BLE_RESET = "BLE_RESET";
    public static final String ALERT_TASK_DEFAULT = "DEFAULT_TASK";
    public static final String ALERT_TASK_DO_NOT_DISTURB_MODE = "DO_NOT_DISTURB_MODE";
    public static final String ALERT_TASK_TURN_BLUETOOTH_ON = "TURN_BLUETOOTH_ON";
    public static final String ALERT_TASK_BOND_INFO = "BOND_INFO";
    public static final String ALERT_TASK_IGNORE_BATTERY_OPTIMIZATION = "IGNORE_BATTERY_OPTIMIZATION";
    public static final String ALERT_TASK_MORE_INFOR_FOR_LOCK_CONTROLL_ERROR = "INFO_LOCK_CONTROLL_ERROR";
    public static final String ALERT_TASK_LOCKING_SOUND_INFO = "LOCKING_SOUND_INFO";
    public static final String ALERT_TASK_CLEAR_HISTORY_LOG = "CLEAR_HISTORY_LOG";
    public static final String ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE = "ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE";
    public static final String ALERT_TASK_FACTORY_RESET = "FACTORY_RESET";
    public static final String ALERT_TASK_I_L_I_NOT_FOUND = "I_L_I_NOT_FOUND";
    public static final String ALERT_TASK_TURN_BLUETOOTH_ON_OFF = "TURN_BLUETOOTH_ON_OFF";
    /**
     * Copied from the arguments in setContent when present; errorLockControllInfo forwards it to
     * HelpActivity as LINK_ID.
     */
    private String link;

    /**
     * A null negative or neutral text hides that button. The task must not be null, because
     * switching on a null String throws NullPointerException.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positiveBtnText, String negativeBtnText, String neutralBtnText, String task, String url) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("ALERT_DIALOG_TITLE", title);
        args.putString("ALERT_DIALOG_MESSAGE", message);
        args.putString("ALERT_DIALOG_POSITIVE_BTN_TEXT", positiveBtnText);
        args.putString("ALERT_DIALOG_NEGATIVE_BTN_TEXT", negativeBtnText);
        args.putString("ALERT_DIALOG_NEUTRAL_BTN_TEXT", neutralBtnText);
        args.putString("ALERT_DIALOG_FRAGMENT_TASK", task);
        args.putString("ALERT_DIALOG_LINK", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Identifies which button was pressed. Each handler reacts only to the clicks it checks for;
     * other buttons leave the dialog open.
     */
    private static final int NEUTRAL_CLICK = 1, POSITIVE_CLICK = 0, NEGATIVE_CLICK = 2;

    private SharedPreferencesManager sharedPreferencesManager;
    private LEDevice leDevice;
    private TextView tvTitle, tvMessage;
    private Button btnPositive, btnNegative, btnNeutral;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_alert, container, false);
        // Back presses and outside touches do not close the dialog, so it closes only when a
        // handler calls dismiss or the host removes it.
        setCancelable(false);
        leDevice = LEDeviceImpl.getInstance();
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        tvTitle = view.findViewById(R.id.dialog_fragment_alert_title_tv);
        tvMessage = view.findViewById(R.id.dialog_fragment_alert_message_tv);
        btnPositive = view.findViewById(R.id.dialog_fragment_alert_positive_btn);
        btnNegative = view.findViewById(R.id.dialog_fragment_alert_negative_btn);
        btnNeutral = view.findViewById(R.id.dialog_fragment_alert_neutral_btn);

        // Must run after the views are looked up, because it writes into them directly.
        setContent();

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task is read from the arguments on every click rather than cached, so it
                // always matches what newInstance stored.
                if(getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), NEGATIVE_CLICK);
                }
            }
        });

        btnNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), NEUTRAL_CLICK);
                }
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getArguments() != null) {
                    startTask(getArguments().getString("ALERT_DIALOG_FRAGMENT_TASK"), POSITIVE_CLICK);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes these hosts implement AlertDialogListener. Any other host leaves the
        // listener null.
        if(context instanceof SettingsAutomodeActivity) {
            alertDialogListener = (AlertDialogListener) context;
        }
        else if (context instanceof LogbookActivity) {
            alertDialogListener = (AlertDialogListener) context;
        }
        else if (context instanceof SettingsMyILockItActivity) {
            alertDialogListener = (AlertDialogListener) context;
        }
        else if(context instanceof SettingsMiscActivity) {
            alertDialogListener = (AlertDialogListener) context;
        }
    }

    private void startTask(String task, int clickFeedback) {
        // An unknown task only dismisses the dialog. LOCKING_SOUND_INFO also dismisses, whichever
        // button was pressed.
        switch (task) {
            case ALERT_TASK_TURN_BLUETOOTH_ON_OFF:
                turnBluetoothOnOff(clickFeedback);
                break;
            case ALERT_TASK_I_L_I_NOT_FOUND:
                iliNotFound(clickFeedback);
                break;
            // These four tasks share one handler that passes the task key on to the listener, so
            // the host decides what each one means.
            case ALERT_TASK_FACTORY_RESET:
            case ALERT_TASK_ACTIVATE_AUTOMATIC_CLOSE_MODE:
            case ALERT_TASK_CLEAR_HISTORY_LOG:
            case ALERT_TASK_DEFAULT:
                doDefaultTask(task, clickFeedback);
                break;
            case ALERT_TASK_LOCKING_SOUND_INFO:
                getDialog().dismiss();
                break;
            case ALERT_TASK_BLE_RESET:
                bleReset(task, clickFeedback);
                break;
            case ALERT_TASK_PRE_ALARM:
                handlePreAlarmTask(clickFeedback);
                break;
            case ALERT_TASK_DO_NOT_DISTURB_MODE:
                doNotDIsturbMode(clickFeedback);
                break;
            case ALERT_TASK_TURN_BLUETOOTH_ON:
                turnBluetoothOn(clickFeedback);
                break;
            case ALERT_TASK_BOND_INFO:
                bondAlert(clickFeedback);
                break;
            case ALERT_TASK_MORE_INFOR_FOR_LOCK_CONTROLL_ERROR:
                errorLockControllInfo(clickFeedback);
                break;
            case ALERT_TASK_IGNORE_BATTERY_OPTIMIZATION:
                ignoreBatteryOptimization(clickFeedback);
                break;
            default:
                getDialog().dismiss();
        }
    }

    /**
     * Positive only dismisses. Neutral also saves the never-show-again flag as true. Negative has
     * no branch, so the dialog stays open.
     */
    private void iliNotFound(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            getDialog().dismiss();
        }
        else if(clickFeedback == NEUTRAL_CLICK) {
            sharedPreferencesManager.save("NEVER_SHOW_AGAIN_NOT_FOUND_DIALOG", true);
            getDialog().dismiss();
        }
    }

    /**
     * Positive calls toggleBLE(false) and then dismisses; negative only dismisses.
     */
    private void turnBluetoothOnOff(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            LEManagerImpl.getInstance().toggleBLE(false);
            getDialog().dismiss();
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }

    }

    /**
     * Neutral has no branch here. Positive and negative report the task to the listener before
     * dismissing, so the host acts while the dialog is still attached.
     */
    private void doDefaultTask(String task, int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            alertDialogListener.positiveClick(task);
            getDialog().dismiss();
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            alertDialogListener.negativeClick(task);
            getDialog().dismiss();
        }
    }

    /**
     * Neutral opens LogbookActivity from the host and then dismisses; positive only dismisses.
     */
    private void handlePreAlarmTask(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            getDialog().dismiss();
        }
        else if(clickFeedback == NEUTRAL_CLICK) {
            getActivity().startActivity(new Intent(getActivity(), LogbookActivity.class));
            getDialog().dismiss();
        }
    }

    /**
     * Neutral saves DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT as false before dismissing; positive only
     * dismisses.
     */
    private void doNotDIsturbMode(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            getDialog().dismiss();
        }
        else if(clickFeedback == NEUTRAL_CLICK) {
            sharedPreferencesManager.save("DO_NOT_DISTURB_MODE_SHOW_HELP_TEXT", false);
            getDialog().dismiss();
        }
    }

    /**
     * Positive notifies the listener but leaves the dialog open. Negative notifies it and then
     * dismisses.
     */
    private void bleReset(String task, int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            alertDialogListener.positiveClick(task);
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            alertDialogListener.negativeClick(task);
            getDialog().dismiss();
        }
    }

    private void bondAlert(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            // Opens the system Bluetooth settings screen by explicit component name, falling back
            // to the standard Bluetooth settings action. The positive click leaves the dialog open.
            Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.bluetooth.BluetoothSettings");
            localIntent.setComponent(cn);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(localIntent);
            }
            catch (ActivityNotFoundException | SecurityException e) {
                e.printStackTrace();
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * Neutral dismisses first, then starts HelpActivity as the root of a new task, adding the link
     * only when one was supplied. It then finishes the host activity, and the catch covers
     * getActivity() returning null. Positive only dismisses.
     */
    private void errorLockControllInfo(int clickFeedback) {
        if(clickFeedback == NEUTRAL_CLICK) {
            getDialog().dismiss();
            Intent startHelpActivity = new Intent(getContext(), HelpActivity.class);
            if(link != null) {
                startHelpActivity.putExtra("LINK_ID", link);
            }
            startHelpActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startHelpActivity);
            try {
                getActivity().finish();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        else if(clickFeedback == POSITIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * The dialog is dismissed before any branch runs, so neutral simply closes it.
     */
    private void ignoreBatteryOptimization(int clickFeedback) {
        getDialog().dismiss();
        if(clickFeedback == POSITIVE_CLICK) {
            try {
                // Asks the system to exempt this package from battery optimisation. If no activity
                // handles that request, the general optimisation settings list is opened with the
                // same request code.
                getActivity().startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getActivity().getPackageName())), MY_PERMISSION_BATTERY_REQUEST_CODE);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
                getActivity().startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), MY_PERMISSION_BATTERY_REQUEST_CODE);
            }
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            // Builds three automode bytes from the stored settings. autoClose is 1 or 0.
            // distanceOpen is mapped as 0→6, 1→5, 2→1, 3→2, 4→3, 5→4, and anything else→3.
            // stayClose stays 5 unless distanceClose is non-zero. Example: auto-close on,
            // distanceOpen 2, distanceClose 0 gives {1, 1, 5}.
            byte autoClose;
            byte openLock;
            byte stayClose = 5;
            if(StartApplication.getSettings().getAutomaticSettings().isAutoClose()) {
                autoClose = 1;
            }
            else {
                autoClose = 0;
            }
            switch (StartApplication.getSettings().getAutomaticSettings().getDistanceOpen()) {
                case 0:
                    openLock = 6;
                    break;
                case 1:
                    openLock = 5;
                    break;
                case 2:
                    openLock = 1;
                    break;
                case 3:
                    openLock = 2;
                    break;
                case 4:
                    openLock = 3;
                    break;
                case 5:
                    openLock = 4;
                    break;
                default:
                    openLock = 3;
                    break;
            }
            if(StartApplication.getSettings().getAutomaticSettings().getDistanceClose() != 0) {
                // The cast keeps only the low 8 bits of the int; for example, 300 becomes 44.
                stayClose = (byte) StartApplication.getSettings().getAutomaticSettings().getDistanceClose();
            }
            // For no-bond locks the three bytes go through the manager with RESPONSE_AUTOMODE to
            // the auth input/output characteristic. The bonded path instead writes the single byte
            // 0 to AUTO_OPEN_CLOSE.
            if(StartApplication.getLock().isNoBond()) {
                NoBondManager manager = NoBondManagerImpl.getInstance();
                byte[] request = Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18});
                byte[] response = manager.response(request, Commands.RESPONSE_AUTOMODE, new byte[]{autoClose, openLock, stayClose});
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, response);
            }
            else {
                leDevice.write(Constants.SERVICE, Constants.AUTO_OPEN_CLOSE, new byte[]{(byte) 0});
            }

            // Only a SettingsAutomodeActivity host receives onComplete, with
            // ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN set to false so it can update its screen.
            if(getActivity() instanceof SettingsAutomodeActivity) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("ALERT_DIALOG_FRAGMENT_LISTENER_AUTO_OPEN", false);
                alertDialogListener.onComplete(ALERT_TASK_IGNORE_BATTERY_OPTIMIZATION, bundle);
            }
        }
    }

    /**
     * Positive calls toggleBLE(true) and then dismisses; negative only dismisses.
     */
    private void turnBluetoothOn(int clickFeedback) {
        if(clickFeedback == POSITIVE_CLICK) {
            LEManagerImpl.getInstance().toggleBLE(true);
            getDialog().dismiss();
        }
        else if(clickFeedback == NEGATIVE_CLICK) {
            getDialog().dismiss();
        }
    }

    /**
     * The positive button text is always set. The negative button is hidden when its text is null,
     * the neutral button is shown only when its text is non-null, and link keeps its previous
     * value when no link was given.
     */
    private void setContent() {
        if(getArguments() != null) {
            tvTitle.setText(getArguments().getString("ALERT_DIALOG_TITLE"));
            tvMessage.setText(getArguments().getString("ALERT_DIALOG_MESSAGE"));
            btnPositive.setText(getArguments().getString("ALERT_DIALOG_POSITIVE_BTN_TEXT"));
            if(getArguments().getString("ALERT_DIALOG_NEGATIVE_BTN_TEXT") == null) {
                btnNegative.setVisibility(View.GONE);
            }
            else {
                btnNegative.setText(getArguments().getString("ALERT_DIALOG_NEGATIVE_BTN_TEXT"));
            }
            if(getArguments().getString("ALERT_DIALOG_NEUTRAL_BTN_TEXT") != null) {
                btnNeutral.setVisibility(View.VISIBLE);
                btnNeutral.setText(getArguments().getString("ALERT_DIALOG_NEUTRAL_BTN_TEXT"));
            }
            else {
                btnNeutral.setVisibility(View.GONE);
            }
            if(getArguments().getString("ALERT_DIALOG_LINK") != null) {
                link = getArguments().getString("ALERT_DIALOG_LINK");
            }
        }
    }

    @Override
    public void onResume() {
        // Widens the dialog to the full screen width with height wrapping its content; this is
        // applied before super.onResume.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only logs. The battery request above is started through the activity, so its result does
        // not arrive here.
        Log.d(LOG_TAG, "onActivityResult: ");
    }

    /**
     * Hosts implement this interface to react to tasks. positiveClick and negativeClick receive
     * the task key, and onComplete also carries a bundle of results.
     */
    public interface AlertDialogListener {
        void positiveClick(String alertTask);
        void negativeClick(String alertTask);
        void onComplete(String alertTask, Bundle bundle);
    }
}
