/*
 * Runs the lock setup as pages in a pager that cannot be swiped and that only this activity moves.
 * On creation it resets the shared lock and device in StartApplication and stops the long-running
 * service. It then prepares the BLE manager and registers for setup errors from both the manager
 * and the device singleton. Page errors go to the fragment on the current page. A general error or
 * a not-signed-in error instead hides the pager and adds an overlay fragment in frameLayout.
 * onComplete ends setup: it detaches the setup listeners, hands the lock to the manager, starts
 * LEService and replaces this activity with HomeActivity.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.NotSignInOrNoInternetConnectionFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.SetUpErrorReadAllFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.SetUpErrorTasterFragment;
import de.talrolor.haveltec.ilockit.screens.setup.help.HelpDialogFragment;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

public class SetUpActivity  extends BaseViewPagerActivity  implements SetUpErrorCallback,
        SetUpViewMvc.Listener, BaseViewPagerActivity.Listener, SetUpListener, DbGetAllForALock.DatabaseListener{

    public static final String LOG_TAG = SetUpActivity.class.getName();

    private SetUpViewPagerAdapter introSetUpAdapter;

    private LEManager leManager;
    private Handler mHandler;

    private SetUpViewMvc setUpViewMvc;

    /**
     * Set from outside through setSuccesfullySetUp. While it is true, the cancel button does
     * nothing.
     */
    private boolean isSuccesfullySetUp = false;

    private FragmentManager manager;

    /**
     * Starts at 0. It becomes 1 after a search error and 2 after a bonding error, and
     * onHelpClicked reads it to pick the help layout.
     */
    private int helpId;

    /**
     * A single instance is created in onCreate and reused by every cancel click. Its results
     * arrive through the DatabaseListener this activity implements.
     */
    private DbGetAllForALock dbGetAllForALock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is applied before setContentView further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dbGetAllForALock = new DbGetAllForALock(this);

        // Replaces any previously held lock with a default one, so the setup does not carry data
        // over from an earlier lock.
        StartApplication.setLock(Lock.initWithDefaults());
        UtilsNavigator.stopLongRunningService(this);

        // Bluetooth initalasieren
        initBle();

        // The container is null, so the root view is not attached to anything until
        // setContentView.
        setUpViewMvc = new SetUpViewMvcImpl(LayoutInflater.from(this), null);

        hideToolbar();
        hideTabLayout();

        //registriere Listener
        setUpViewMvc.registerListener(this);
        // Registers with the base pager activity so that onPageScrolled reaches this class.
        registerListener(this);

        manager = getSupportFragmentManager();

        //Setze das Device Objekt auf NULL
        StartApplication.setDevice(null);

        //Initalisere adapter und zeige diesen an
        introSetUpAdapter = new SetUpViewPagerAdapter(getSupportFragmentManager());
        initNonSwipableAdapter(introSetUpAdapter);


        //Springe zur zweiten Seite, falls man von einem Fehler zurückkommt
        if (getIntent().getExtras()!= null && getIntent().getExtras().getBoolean("BACK_TO_SET_UP_FROM_ERROR")){
            // An intent extra BACK_TO_SET_UP_FROM_ERROR set to true opens the second page (index
            // 1). Missing extras or false leave the first page showing.
            setNonSwipeableCurrentItem(1);
        }

        setContentView(setUpViewMvc.getRootView());


    }

    /*
        Initalisiere LE Manager (SweetBlue)
        und registrier den SetUpErrorCallback
     */
    private void initBle() {
        leManager = LEManagerImpl.getInstance();
        leManager.init(this);

        leManager.registerSetUpErrorCallback(this);

        leManager.close();

        // Errors can come from the manager or from the device, so both are registered with this
        // activity.
        LEDeviceImpl.getInstance().registerSetUpErrorCallback(this);
    }


    @Override
    public void showErrorLayout(SetUpErrors setUpErrors) {

        // A transaction is begun for every error. It is committed only in the two cases that add
        // an overlay fragment.
        final FragmentTransaction transaction = manager.beginTransaction();

        // SEARCH and BONDING also store helpId 1 or 2 for onHelpClicked. The back button is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        switch (setUpErrors){
            case SEARCH:
                setBtnCancel(View.VISIBLE);
                setBtnHelp(View.VISIBLE);
                setBtnBack(View.INVISIBLE);
                setHelpId(1);
                break;

            case LOCATION_PERMISSION:
                setBtnCancel(View.VISIBLE);
                break;

            case BONDING:
                setBtnCancel(View.VISIBLE);
                setBtnHelp(View.VISIBLE);
                setBtnBack(View.INVISIBLE);
                setHelpId(2);
                break;

            case SQL_ADD:
                setBtnCancel(View.VISIBLE);
                break;

            case OLD_VERSION:
                setBtnCancel(View.VISIBLE);
                break;

            case NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION:
                // The pager is hidden and the overlay is put on the back stack, so the error
                // screen sits on top of the setup pages.
                hideNonSwipeableViewPager();

                transaction.add(R.id.frameLayout, new NotSignInOrNoInternetConnectionFragment(), "NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION");
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case GENERAL:
                hideNonSwipeableViewPager();

                transaction.add(R.id.frameLayout, new SetUpErrorReadAllFragment(), "READ_ALL_ERROR");
                transaction.addToBackStack(null);
                transaction.commit();
                break;


        }

    }




    @Override
    protected void onStop() {
        super.onStop();

        //Abmelden der Listener
        setUpViewMvc.unregisterListener(this);
        // Listeners are removed while the activity is stopped and restored in onResume. Events
        // that arrive while it is hidden therefore do not touch its views.
        unregisterListener();
    }

    @Override
    protected void onResume(){
        super.onResume();

        //Anmelden der Listener
        setUpViewMvc.registerListener(this);
        registerListener(this);


    }



    /**
     * super is not called, so the hardware back button does nothing, not even popping overlay
     * fragments added to the back stack.
     */
    @Override
    public void onBackPressed() {
        //Verhindert, dass man mit dem Hardwarebutton zurücknavigieren kann
    }

    @Override
    public void showLayout(SetUpLayoutViews setUpLayoutViews) {

        switch(setUpLayoutViews){

            //Blendet den Abbrechen- und Hilfe-Button aus
            case SEARCH_VIEW:
                // Hides cancel and help, for example once a new search starts after an error had
                // shown them.
                setBtnCancel(View.GONE);
                setBtnHelp(View.GONE);
                break;

            //Zeigt die Hilfe für den  Verbindungsaufbau an
            case HELP_VIEW:
                // Shows the help layout and hides the pager, then adds the help fragment above it
                // on the back stack.
                setUpViewMvc.showHelpLayout();
                hideNonSwipeableViewPager();

                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.frameLayout, new SetUpErrorTasterFragment(), "TAG");
                transaction.addToBackStack(null);
                transaction.commit();
                break;

        }

    }


    @Override
    public void skip(int position) {
        // The position is passed to the pager unchanged, so the caller must give a valid page
        // index.
        setNonSwipeableCurrentItem(position);
    }

    /*
        Zeigt im Connect und Create Color Fragment ein Bonding
        Error Layout an
 */
    @Override
    public void bondingError() {
        // The fragment on the current page is looked up. If it is neither a connect fragment nor a
        // color code fragment, the bonding error is ignored.
        if(introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment){
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setBondingErrorLayout();
        }
        else if((introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpCreateColorCodeFragment)){
            ((SetUpCreateColorCodeFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setBondingErrorLayout();
        }
    }

    /*
        Zeigt im Connect Fragment einen  Suchfehler-Layout an
    */
    @Override
    public void searchError() {
        // Only the connect fragment can show a search error. On any other page it is dropped.
        if(introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment){
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSearchErrorLayout();
        }
    }

    /*
        Zeigt im Connect und Create Color Fragment ein SQL Error Layout an
     */
    @Override
    public void sqlAddError() {
        if(introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment){
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSqlAddErrorLayout();
        }
        else if((introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpCreateColorCodeFragment)){
            ((SetUpCreateColorCodeFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSqlAddErrorLayout();
        }
    }

    /*
    Zeigt im Connect Fragment einen Error an, falls die App-Version nicht aktuell ist
     */
    @Override
    public void oldAppVersion() {
        if(introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment){
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setOldAppVersion();
        }
    }

    /*
        Behandelt einen generellen Fehler während des Setups
     */
    @Override
    public void generalError() {
        // Routes to the overlay path of showErrorLayout instead of the current page's fragment.
        showErrorLayout(SetUpErrors.GENERAL);
    }


    /*
    Behandelt einen Error bei fehlender Anmeldung oder fehlender Internetverbindung
 */
    @Override
    public void notSignInOrNoInternetConnection() {
        showErrorLayout(SetUpErrors.NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION);

    }


    /*
    Navigiere wieder ein Fragment zurück bei einem onclick
 */
    @Override
    public void onBackClicked() {
        // For example, it moves from page 2 to page 1. onPageScrolled hides the back button on
        // page 0.
        setNonSwipeableCurrentItem(getNonSwipeableCurrentItem()-1);

    }

    /*
        Starte den Ladevorgang aus der Database, solange das Setup nicht erfolgreich war
     */
    @Override
    public void onCancelClicked() {
        if(!isSuccesfullySetUp){
            // The attempt is flagged in StartApplication before the database load starts.
            StartApplication.setIsLoadDataModelTried(true);

            // The status check stops a second execute while the load is still running.
            if(dbGetAllForALock.getStatus() != AsyncTask.Status.RUNNING){
                dbGetAllForALock.execute();
            }
        }

    }

    /*
     Zeigt einen Hilfe Dialog an
    */
    @Override
    public void onHelpClicked() {
        HelpDialogFragment fragment = new HelpDialogFragment();
        Bundle b = new Bundle();

        // helpId 1 gives help layout 1. Any other value, including the initial 0 and the 2 set by
        // a bonding error, gives layout 2.
        if (helpId != 1){
            b.putInt("INTRO_HELP_SET_LAYOUT", 2);
        }
        else {
            b.putInt("INTRO_HELP_SET_LAYOUT", 1);
        }
        fragment.setArguments(b);
        ShowDialogHelper.showDialog(fragment, this, "TAG_DIALOG_HELP");
    }


    @Override
    public void onPageScrolled(int position) {
        Log.d(LOG_TAG,"onPageScrolled: " +  position );

        // The rules below run in order, and later ones override earlier ones. For example,
        // position 1 showing a connect fragment hides back at the connect check, then shows it
        // again in case 1. Position 0 always ends with back GONE and cancel VISIBLE.
        if (setUpViewMvc.getBackBtnVisbility() == View.VISIBLE && setUpViewMvc.getHelpBtnVisibility() == View.VISIBLE){

            setUpViewMvc.setBackBtnVisibility(View.GONE);
        }

        if (introSetUpAdapter.getFragment(position) instanceof SetUpConnectFragment){
            setUpViewMvc.setBackBtnVisibility(View.GONE);
            setUpViewMvc.setCancelBtnVisibility(View.GONE);
        }

        switch (position){
            case 0:
                setUpViewMvc.setBackBtnVisibility(View.GONE);
                setUpViewMvc.setCancelBtnVisibility(View.VISIBLE);
                break;

            case 1:
                setUpViewMvc.setBackBtnVisibility(View.VISIBLE);
                break;

            default:
                break;

        }
    }


    @Override
    public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
        // The manager's state listener is replaced with an empty lambda, and the device's connect
        // and state listeners are popped. This detaches the setup handlers before the next screen
        // takes over.
        leManager.getSweetBlueManager().setListener_State(e ->  {}   );


        if(StartApplication.getDevice() != null){
            StartApplication.getDevice().popListener_Connect();
            StartApplication.getDevice().popListener_State();

            StartApplication.getDevice().setListener_Bond(e -> {});
        }



        // Without a lock the shared device is cleared instead of being handed to the manager.
        if(lock != null){
            leManager.setDevice(lock, settings, keyFob);
        }
        else{

            StartApplication.setDevice(null);
        }

        // The success flag is set before LEService and HomeActivity start.
        StartApplication.setIsLoadDataModelWasSuccess(true);

        //Starte LE Service
        startService(new Intent(this, LEService.class));


        startActivity(new Intent(this, HomeActivity.class));
        // finish removes setup from the back stack, so back from the home screen does not return
        // here.
        finish();
    }



    public void setSuccesfullySetUp(boolean succesfullySetUp) {
        isSuccesfullySetUp = succesfullySetUp;
    }

    //Setter-Funktionen
    public void setBtnCancel(int visibility) {
        setUpViewMvc.setCancelBtnVisibility(visibility);
    }
    public void setBtnHelp(int visibility) {
        setUpViewMvc.setHelpBtnVisibility(visibility);
    }
    public void setBtnBack(int visibility){
        setUpViewMvc.setBackBtnVisibility(visibility);
    }
    public void setHelpId(int helpId) {
        this.helpId = helpId;
    }
}
