/*
 * This screen lists the active lock's history of lockstate changes, lock errors and alarms.
 * onCreate loads the lock's stored data by waiting on a database task, and unionList merges it
 * into the histories list, which the view gets with a newest-first comparator. Two LiveData
 * sources are then observed forever, and each new lockstate or alarm they emit is appended once.
 * Three flags act as filters: toggling one removes or re-adds entries of that kind and pushes the
 * whole list to the view. Observers are dropped in onStop and re-added in onRestart, and
 * setUpLayout rebinds them after a lock switch.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Alarm;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.LockGPSData;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLockDataById;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class LogbookActivity extends BaseNavDrawerActivity implements OnDatabaseTask, AlertDialogFragment.AlertDialogListener, LogbookViewMvc.Listener {

    private static final String LOG_TAG = LogbookActivity.class.getName();
    /**
     * The comparator compares o2 against o1, which gives newest first. Tracing compare(09:00,
     * 10:00): it returns 10:00.compareTo(09:00) > 0, so the 09:00 entry sorts after the 10:00 one.
     */
    private static final Comparator<Logbook> SORT_BY_DATE = new Comparator<Logbook>() {
        @Override
        public int compare(Logbook o1, Logbook o2) {
            return o2.getHistoryTime().compareTo(o1.getHistoryTime());
        }
    };

    private SharedPreferencesManager sharedPreferencesManager;
    private LogbookViewMvc logbookViewMvc;
    private LockDatabase lockDatabase;
    private Lock lock;
    /**
     * These are the entries currently handed to the view. The list is created anew in unionList
     * and then edited in place by the filters and observers.
     */
    private List<Logbook> histories;
    /**
     * All three filters start on, so every event kind is shown on first load.
     */
    private boolean isLockstateFilter = true;
    private boolean isAlarmFilter = true;
    private boolean isLockErrorFilter = true;
    /**
     * This mirrors the active lock's logging flag; it is toggled and written back in
     * onLoggingEnbledClicked.
     */
    private boolean isLoggingEnabled;

    /**
     * These sources are bound to one lock id and replaced in setUpLayout when the active lock
     * changes.
     */
    private LiveData<List<Lock.Lockstate>> lockstateData;
    private LiveData<List<Lock.Alarm>> alarmData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(this);
        // The logging flag is read before the view is created so that setLoggingEnabled can show
        // its state.
        isLoggingEnabled = StartApplication.getLock().isLogginOn();
        logbookViewMvc = new LogbookViewMvcImpl(LayoutInflater.from(this), null);
        // The subtitle uses the nickname when one is set, and otherwise the lock's name.
        String subtitle = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.logbook), subtitle);
        logbookViewMvc.registerListener(this);
        logbookViewMvc.setLoggingEnabled(isLoggingEnabled);
        // getLockData blocks until the database task returns. On failure the trace is only
        // printed, and lock and histories stay unset.
        try {
            getLockData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // observeForever is not tied to the lifecycle, so these observers must be removed by hand,
        // as onStop and setUpLayout do. LiveData hands an observer its latest value on
        // registration, and the observers' duplicate check absorbs that repeat.
        lockstateData = lockDatabase.lockstateDao().observeLockstateData(StartApplication.getLock().getId());
        lockstateData.observeForever(lockstateObserver);
        alarmData = lockDatabase.alarmDao().observeAlarmData(StartApplication.getLock().getId());
        alarmData.observeForever(alarmObserver);
        setContentView(logbookViewMvc.getRootView());
    }

    /**
     * Reloads data and subtitle after the active lock changes and points the LiveData sources at
     * the new lock id.
     */
    public void setUpLayout() {
        try {
            getLockData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        String subtitle = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.logbook), subtitle);
        // The old observers are detached first. Otherwise the previous lock's sources would keep
        // appending its entries to this lock's list.
        alarmData.removeObserver(alarmObserver);
        lockstateData.removeObserver(lockstateObserver);
        lockstateData = lockDatabase.lockstateDao().observeLockstateData(StartApplication.getLock().getId());
        lockstateData.observeForever(lockstateObserver);
        alarmData = lockDatabase.alarmDao().observeAlarmData(StartApplication.getLock().getId());
        alarmData.observeForever(alarmObserver);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        // The screen is reloaded only when the newly active lock reports isILockITPlus.
        if (StartApplication.getLock().isILockITPlus()) {
            setUpLayout();
        }
    }

    /**
     * This re-adds every lockstate that has an error as a LOCK_ERROR entry. It uses the lock
     * loaded by getLockData, not the LiveData emissions, and does nothing once lock is null.
     */
    private void addAllLockstateErrors() {
        if (lock != null) {
            List<Lockstate> lockstates = lock.getLockstates();
            for (Lock.Lockstate lockstate : lockstates) {
                if (lockstate.getLockError() != null) {
                    histories.add(new Logbook(Logbook.Event.LOCK_ERROR, lockstate.getState(), lockstate.getZdt(), lockstate.getLockError()));
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    /**
     * It removes entries through the iterator because removing inside a for-each loop would throw
     * ConcurrentModificationException. The same pattern serves alarms and lockstates.
     */
    private void removeAllLockstatErrors() {
        if (lock != null) {
            Iterator iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook item = (Logbook) iterator.next();
                if (item.getEvent() == Logbook.Event.LOCK_ERROR) {
                    iterator.remove();
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void removeAllAlarms() {
        if (lock != null) {
            Iterator iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook item = (Logbook) iterator.next();
                if (item.getEvent() == Logbook.Event.ALARM) {
                    iterator.remove();
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void addAllAlarms() {
        if (lock != null) {
            List<Alarm> alarms = lock.getAlarms();
            for (Alarm alarm : alarms) {
                histories.add(new Logbook(Logbook.Event.ALARM, alarm.getZdt()));
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    /**
     * This matches unionList's LOCKSTATE branch: only lockstates without an error are taken, and
     * coordinates are copied only for state 1.
     */
    private void addAllLockstates() {
        if (lock != null) {
            List<Lockstate> lockstates = lock.getLockstates();
            for (Lockstate lockstate : lockstates) {
                if (lockstate.getLockError() == null) {
                    Logbook logbook = new Logbook(Logbook.Event.LOCKSTATE, lockstate.getState(), lockstate.getZdt(), null);
                    if (lockstate.getState() == 1) {
                        logbook.setLongitude(lockstate.getLongitude());
                        logbook.setLatitude(lockstate.getLatitude());
                    }
                    histories.add(logbook);
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    private void removeAllLockstates() {
        if (lock != null) {
            Iterator iterator = histories.iterator();
            while (iterator.hasNext()) {
                Logbook item = (Logbook) iterator.next();
                if (item.getEvent() == Logbook.Event.LOCKSTATE) {
                    iterator.remove();
                }
            }
            logbookViewMvc.replaceAllEntrys(histories);
        }
    }

    /**
     * Rebuilds histories from scratch: a lockstate with an error becomes LOCK_ERROR, otherwise
     * LOCKSTATE with coordinates for state 1. lockGPSData is not used. Event kinds whose filter is
     * off are left out.
     */
    private void unionList(List<Lockstate> lockstates, List<Alarm> alarms, List<LockGPSData> lockGPSData) {
        // Starting from a fresh list means only the current filter flags decide what is included,
        // not earlier removals.
        histories = new ArrayList<>();
        Logbook logbook;
        for (Lockstate lockstate : lockstates) {
            // Each entry starts as LOCKSTATE and is replaced when an error exists, so an error
            // entry never carries coordinates. For example, state 1 with an error becomes
            // LOCK_ERROR without a position.
            logbook = new Logbook(Logbook.Event.LOCKSTATE, lockstate.getState(), lockstate.getZdt(), null);
            if (lockstate.getLockError() != null) {
                logbook = new Logbook(Logbook.Event.LOCK_ERROR, lockstate.getState(), lockstate.getZdt(), lockstate.getLockError());
            } else if (lockstate.getState() == 1) {
                logbook.setLongitude(lockstate.getLongitude());
                logbook.setLatitude(lockstate.getLatitude());
            }
            // The check picks the filter that matches the entry's kind: LOCK_ERROR uses
            // isLockErrorFilter, and anything else uses isLockstateFilter.
            if (logbook.getEvent() == Logbook.Event.LOCK_ERROR ? isLockErrorFilter : isLockstateFilter) {
                histories.add(logbook);
            }
        }
        // Alarms carry only a time, so their entries have no lockstate, error or coordinates.
        if (isAlarmFilter) {
            for (Alarm alarm : alarms) {
                histories.add(new Logbook(Logbook.Event.ALARM, alarm.getZdt()));
            }
        }
        // Unlike the filter helpers, which call replaceAllEntrys, this hands the view both the
        // list and the newest-first comparator.
        logbookViewMvc.setAdapter(histories, SORT_BY_DATE);
    }

    private void getLockData() throws ExecutionException, InterruptedException {
        DbGetAllLockDataById taskLockData = new DbGetAllLockDataById(this);
        // get() waits on the calling thread for the task's result and rethrows its failure as
        // ExecutionException or InterruptedException to the caller.
        lock = taskLockData.execute(StartApplication.getLock().getId()).get();
        List<Lockstate> lockstates = lock.getLockstates();
        List<Alarm> alarms = lock.getAlarms();
        // The GPS data is passed on to unionList, which does not read it.
        List<LockGPSData> lockGPSData = lock.getLockGpsDataData();
        unionList(lockstates, alarms, lockGPSData);
        // The debug log line shows the counts of error-free state 0 and state 1 lockstates,
        // followed by the alarm count.
        Log.d(LOG_TAG, "getLockData: " + Arrays.toString(getLockstateStatistics(lock.getLockstates())) + "\n" + lock.getAlarms().size());
    }

    /**
     * result[0] counts error-free lockstates with state 0, and result[1] counts those with state
     * 1; other states and errored entries are skipped. For states 0, 1, 1 and one 0 with an error,
     * it returns [1, 2].
     */
    private int[] getLockstateStatistics(List<Lockstate> lockstates) {
        int[] result = new int[2];
        for (Lockstate lockstate : lockstates) {
            if (lockstate.getState() == 0 && lockstate.getLockError() == null) {
                result[0]++;
            } else if (lockstate.getState() == 1 && lockstate.getLockError() == null) {
                result[1]++;
            }
        }
        return result;
    }

    /**
     * An entry counts as a duplicate when the event kind matches and the times compare as 0. This
     * is a linear scan over histories.
     */
    private boolean isInHistories(Logbook logbook) {
        for (Logbook item : histories) {
            if (item.getEvent() == logbook.getEvent() && item.getHistoryTime().compareTo(logbook.getHistoryTime()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes only the last alarm of the emitted list, assuming it is the newest; it is skipped when
     * histories already holds it or the alarm filter is off.
     */
    private Observer<List<Alarm>> alarmObserver = new Observer<List<Alarm>>() {
        @Override
        public void onChanged(List<Alarm> alarms) {
            // An empty emission, or an off alarm filter, adds nothing.
            if (!alarms.isEmpty() && isAlarmFilter) {
                int lastPosition = alarms.size() - 1;
                Logbook logbook = new Logbook(Logbook.Event.ALARM, alarms.get(lastPosition).getZdt());
                // This check stops the latest alarm from being added again when LiveData
                // re-delivers it, for example after re-registration in onRestart.
                if (!isInHistories(logbook)) {
                    histories.add(logbook);
                    logbookViewMvc.replaceAllEntrys(histories);
                }
            }
        }
    };

    /**
     * It works like alarmObserver: only the last lockstate of the emitted list is considered, and
     * it is classified as in unionList, with an error giving LOCK_ERROR and state 1 giving
     * coordinates.
     */
    private Observer<List<Lockstate>> lockstateObserver = new Observer<List<Lockstate>>() {
        @Override
        public void onChanged(List<Lockstate> lockstates) {
            if (!lockstates.isEmpty()) {
                Logbook logbook;
                int lastPosition = lockstates.size() - 1;
                if (lockstates.get(lastPosition).getLockError() != null) {
                    logbook = new Logbook(Logbook.Event.LOCK_ERROR, lockstates.get(lastPosition).getState(), lockstates.get(lastPosition).getZdt(), lockstates.get(lastPosition).getLockError());
                } else {
                    logbook = new Logbook(Logbook.Event.LOCKSTATE, lockstates.get(lastPosition).getState(), lockstates.get(lastPosition).getZdt(), null);
                    if (logbook.getLockstate() == 1) {
                        logbook.setLongitude(lockstates.get(lastPosition).getLongitude());
                        logbook.setLatitude(lockstates.get(lastPosition).getLatitude());
                    }
                }
                // The kind's filter must be on and the entry not already listed; otherwise the
                // emission is ignored.
                boolean isShown = logbook.getEvent() == Logbook.Event.LOCK_ERROR ? isLockErrorFilter : isLockstateFilter;
                if (isShown && !isInHistories(logbook)) {
                    histories.add(logbook);
                    logbookViewMvc.replaceAllEntrys(histories);
                }
            }
        }
    };


    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCanceled() {

    }

    @Override
    public void onTaskCompleted(boolean wasILockItPlus) {

    }

    @Override
    public void onComplete(String requestCode, Bundle data) {

    }

    /**
     * The requestCode is not checked. The clear dialog from onLogbookClearClicked uses
     * "CLEAR_HISTORY_LOG".
     */
    @Override
    public void positiveClick(String requestCode) {
        // With lock null, every add and remove helper becomes a no-op, and onLogbookClearClicked
        // stops offering the dialog until getLockData runs again.
        lock =  null;
        histories.clear();
        logbookViewMvc.clearAdapter();
    }

    @Override
    public void negativeClick(String requestCode) {

    }

    /**
     * onCreate does not run again on restart, so this restores the listener and observers that
     * onStop removed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        logbookViewMvc.registerListener(this);
        alarmData.observeForever(alarmObserver);
        lockstateData.observeForever(lockstateObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logbookViewMvc.unregisterListener(this);
        // An observer is removed only while the source reports active observers.
        if (alarmData.hasActiveObservers()) {
            alarmData.removeObserver(alarmObserver);
        }
        if (lockstateData.hasActiveObservers()) {
            lockstateData.removeObserver(lockstateObserver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity and finishes this screen rather than returning to
        // whatever screen was below.
        startActivity(new Intent(LogbookActivity.this, HomeActivity.class));
        finish();
    }

    /**
     * Each filter handler follows the same steps: flip the flag, swap the view's filter icon, then
     * remove or re-add that kind's entries.
     */
    @Override
    public void onLockstateFilterClicked() {
        if (isLockstateFilter) {
            isLockstateFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_STATE, getResources().getDrawable(R.drawable.icon_filter_schliessen_off));
            removeAllLockstates();
        } else {
            isLockstateFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_STATE, getResources().getDrawable(R.drawable.icon_filter_schliessen_on));
            addAllLockstates();
        }
    }

    @Override
    public void onAlarmFilterClicked() {
        if (isAlarmFilter) {
            isAlarmFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.ALARM, getResources().getDrawable(R.drawable.icon_filter_alarm_off));
            removeAllAlarms();
        } else {
            isAlarmFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.ALARM, getResources().getDrawable(R.drawable.icon_filter_alarm_on));
            addAllAlarms();
        }
    }

    @Override
    public void onLockErrorFilterClicked() {
        if (isLockErrorFilter) {
            isLockErrorFilter = false;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_ERROR, getResources().getDrawable(R.drawable.icon_filter_schliessfehler_off));
            removeAllLockstatErrors();
        } else {
            isLockErrorFilter = true;
            logbookViewMvc.setLogbookFilter(LogbookFilterOptions.LOCK_ERROR, getResources().getDrawable(R.drawable.icon_filter_schliessfehler_on));
            addAllLockstateErrors();
        }
    }

    @Override
    public void onLogbookClearClicked() {
        if (lock != null) {
            // The dialog is offered only when lock data is loaded. Confirming it reaches
            // positiveClick.
            DialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_fragment_clear_history_title), getString(R.string.dialog_fragment_clear_history_title), getString(R.string.clear), getString(R.string.cancel), null, "CLEAR_HISTORY_LOG", null);
            ShowDialogHelper.showDialog(dialogFragment, LogbookActivity.this, "TAG_CLEAR_HISTORY");
        }
    }

    /**
     * The new value is stored on the shared active lock object and then persisted with
     * DbUpdateLock.
     */
    @Override
    public void onLoggingEnbledClicked() {
        if (isLoggingEnabled) {
            isLoggingEnabled = false;
            logbookViewMvc.setLoggingEnabled(false);
        } else {
            isLoggingEnabled = true;
            logbookViewMvc.setLoggingEnabled(true);
        }
        StartApplication.getLock().setLogginOn(isLoggingEnabled);
        new DbUpdateLock().execute(StartApplication.getLock());
    }
}
