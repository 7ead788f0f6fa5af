/*
 * Wraps each subclass's screen inside a navigation drawer and keeps the drawer's account button in
 * step with the stored sign-in state. onCreate builds the drawer view, reads the stored token to
 * choose signed-in or signed-out mode, and sends later setContentView calls into the drawer's
 * content frame. onPostCreate then loads the locks on a background thread and fills the drawer
 * list with menu entries and locks. Sign-out runs as a chain of callbacks: upload any cached
 * positions, call the account sign-out, delete the GPS locks, load a remaining lock and restart at
 * HomeActivity. Drawer open and close events coming from the view are passed on to registered
 * DrawerListeners.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyritro.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.ControllerCompositionRoot;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCache;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllCacheAndStartUploadWoker;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllGPSLocksAfterSignOut;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subclasses get the drawer by extending this activity and calling setContentView as usual. The
 * type parameter lets other objects register for drawer state changes through getListeners.
 */
public class BaseNavDrawerActivity extends BaseObservableActivity<BaseNavDrawerActivity.DrawerListener>
        implements BaseNavDrawerViewMvc.Listener {
    private static final String LOG_TAG = BaseNavDrawerActivity.class.getName();
    /**
     * View-type codes stored on NavigationMenu items; every entry that setMenu builds gets
     * VIEW_TYPE_MENU_LIST.
     */
    private static final int VIEW_TYPE_LOCK = 0;
    private static final int VIEW_TYPE_MENU_LIST = 1;
    private static final int VIEW_TYPE_ADD_LOCK = 2;
    /**
     * Ties the requestPermissions call in onLockSwitched to its case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION_CODE = 35;

    private BaseNavDrawerMvcImpl baseNavDrawerMvc;
    private Button btnAccount;
    /**
     * True when a non-empty TOKEN was stored at onCreate, and set back to false by a successful
     * sign-out. It decides what the account button does and whether DataAsync hides GPS locks.
     */
    private boolean isSignIn;
    private SharedPreferencesManager sharedPreferencesManager;
    private LockDatabase db;
    private StringRequest request;


    @Override
    protected ControllerCompositionRoot getCompositionRoot() {
        return super.getCompositionRoot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with a null parent, so the drawer root is not attached to anything until it is
        // set as the window content below.
        baseNavDrawerMvc = new BaseNavDrawerMvcImpl(LayoutInflater.from(this), null);
        baseNavDrawerMvc.registerListener(this);

        // The shared manager must be initialized before getInstance is called; it is also handed
        // this activity.
        SharedPreferencesManager.initializeInstance(this);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.setActivity(this);
        db = LockDatabase.getInstance(StartApplication.getAppContext());

        // Calls super because this class overrides setContentView to put views into the drawer
        // frame; calling its own override here would try to add the drawer into its own frame.
        super.setContentView(baseNavDrawerMvc.getRootView());

        btnAccount = findViewById(R.id.navigation_drawer_account);

        // A missing token loads as the default "", which counts as signed out; otherwise the
        // button shows the stored USER_MAIL.
        if(sharedPreferencesManager.load("TOKEN","").equals("")){
            isSignIn = false;
            btnAccount.setText(getString(R.string.navigation_drawer_sign_in_amp_sign_up));
        }else{
            isSignIn = true;
            btnAccount.setText(sharedPreferencesManager.load("USER_MAIL",null));
        }

        btnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When signed out, the button opens SignInSignUpActivity and finishes this screen,
                // except on the sign-in screen itself, where it does nothing. When signed in, it
                // opens the account popup menu.
                if(isSignIn == false){
                    if(!(BaseNavDrawerActivity.this instanceof SignInSignUpActivity)) {
                        startActivity(new Intent(BaseNavDrawerActivity.this, SignInSignUpActivity.class));
                        finish();
                    }
                }else{
                    PopupMenu popupMenu = new PopupMenu(BaseNavDrawerActivity.this, btnAccount);
                    popupMenu.getMenuInflater().inflate(R.menu.pop_up_menu_account_signed, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener());
                    popupMenu.show();
                }
            }
        });
    }

    /**
     * Only the sign-out item is handled; it returns true to mark the click as consumed, and false
     * for any other item.
     */
    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pop_up_menu_account_signed_sign_out:
                    // The dialog stays up until startSignOut reports an error or the activity
                    // stops.
                    baseNavDrawerMvc.showProgress(BaseNavDrawerActivity.this.getString(R.string.pop_up_menu_account_sign_out)+"...");
                    // Loads the cached positions first. A non-empty cache is uploaded and sign-out
                    // starts only after the upload succeeds; an empty cache goes straight to
                    // sign-out.
                    new DbGetAllCacheAndStartUploadWoker(new DbGetAllCacheAndStartUploadWoker.DatabaseListener() {
                        @Override
                        public void onCompleted(List<Cache> cache) {
                            if(!cache.isEmpty()){
                                UseCasePositions useCasePositions = new UseCasePositions();
                                try {
                                    useCasePositions.uploadPosition(cache);
                                    useCasePositions.registerListener(new UseCasePositions.Listener() {
                                        @Override
                                        public void onPositionsFetched(JSONArray response) {

                                        }

                                        @Override
                                        public void onPositionUploaded() {
                                            // The cache rows are deleted only after a successful
                                            // upload, so a failed upload keeps them in the
                                            // database.
                                            startSignOut();
                                            new DbDeleteCache().execute(cache);
                                        }

                                        @Override
                                        public void onError(VolleyError error, int tryCount) {
                                            Log.e(LOG_TAG, "onError: ",error);
                                            // On an auth failure with tryCount of 2 or less, a new
                                            // session is fetched with the stored token and the
                                            // same cache is uploaded again. Other errors, and auth
                                            // failures past that count, are only logged.
                                            if(error instanceof AuthFailureError && tryCount <= 2){
                                                Session session = new Session();
                                                session.getSession(SharedPreferencesManager.getInstance().load("TOKEN",""));
                                                session.registerListener(new Session.Listener() {
                                                    @Override
                                                    public void newSessionFetched() {
                                                        try {
                                                            useCasePositions.uploadPosition(cache);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                startSignOut();
                            }
                        }
                    }).execute();
                    return true;
            }
            return false;
        }
    }

    /**
     * Sends the sign-out request. On success it resets the account state, disconnects the current
     * device and rebuilds the lock setup from the database before restarting at HomeActivity. On
     * failure it hides the progress dialog and shows an error toast.
     */
    private void startSignOut() {
        UseCaseAccount useCaseAccount = new UseCaseAccount();
        useCaseAccount.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String user) {

            }

            @Override
            public void onSignOut(String message) {
                // The flag and the button label are reset before the database work starts, so the
                // button already behaves as signed out.
                isSignIn = false;
                btnAccount.setText(BaseNavDrawerActivity.this.getString(R.string.navigation_drawer_sign_in_amp_sign_up));
                //break connection to the current device
                if(StartApplication.getDevice() != null){
                    StartApplication.getDevice().disconnect();
                }
                //delete all gps locks, then load the remaining lock
                new DbRemoveAllGPSLocksAfterSignOut(new DbRemoveAllGPSLocksAfterSignOut.DatabaseListener() {
                    @Override
                    public void onGPSLocksRemoved() {
                        new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                            @Override
                            public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                                // If a lock is left, its lock, settings and key fob become the
                                // manager's device, and LEService is stopped and then started.
                                // Stopping first makes the service start fresh instead of only
                                // receiving another start command.
                                if(lock !=null){
                                    sharedPreferencesManager.save("FIST_START", false);
                                    sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                    LEManagerImpl.getInstance().setDevice(lock,settings,keyFob);
                                    Intent serviceIntent = new Intent(BaseNavDrawerActivity.this, LEService.class);
                                    BaseNavDrawerActivity.this.stopService(serviceIntent);
                                    BaseNavDrawerActivity.this.startService(serviceIntent);
                                }else{
                                    // No lock is left, so the app falls back to its default state.
                                    StartApplication.initDefault();
                                    sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                }
                                // Both branches end by opening HomeActivity in a new task and
                                // finishing this screen.
                                Intent intent = new Intent(BaseNavDrawerActivity.this,HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BaseNavDrawerActivity.this.startActivity(intent);
                                BaseNavDrawerActivity.this.finish();
                            }
                        }).execute();
                    }
                }).execute();
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int tryCount) {
                Log.e(LOG_TAG, "onErrorResponse: ",error );
                baseNavDrawerMvc.hideProgress();
                // Messages are shown only for the SIGN_OUT request. The order of the checks
                // matters: Volley's ClientError is a subclass of ServerError and NoConnectionError
                // is a subclass of NetworkError, so the more specific types must be tested first.
                if(requestCase == UseCaseAccount.RequestCase.SIGN_OUT) {
                    if (error instanceof ClientError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    } else if (error instanceof ServerError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    } else if (error instanceof NetworkError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    } else if (error instanceof ParseError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    } else if (error instanceof AuthFailureError && tryCount <= 2) {
                        Session session = new Session();
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        session.registerListener(new Session.Listener() {

                            @Override
                            public void newSessionFetched() {
                                baseNavDrawerMvc.showProgress(BaseNavDrawerActivity.this.getString(R.string.pop_up_menu_account_sign_out)+"...");
                                useCaseAccount.signOut();
                            }
                        });
                    } else {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error,R.id.custom_toast_container);
                    }
                }
            }
        });
        // The request is sent only after the listener above is registered.
        useCaseAccount.signOut();
    }

    /**
     * Builds the menu in this order: Home, Settings, Logbook when the lock is a Plus model, Live
     * tracking when it is a GPS model, then Support, Email support, Info and Exit. For example, a
     * GPS lock that is not a Plus model gives seven entries with Live tracking at index 2. With no
     * current lock there are six entries.
     */
    private ArrayList<NavigationMenu> setMenu() {
        ArrayList<NavigationMenu> menuItems = new ArrayList<>();

        NavigationMenu home = new NavigationMenu(getString(R.string.menu), getString(R.string.home));
        home.setViewType(VIEW_TYPE_MENU_LIST);
        home.setIcon(getResources().getDrawable(R.drawable.menue_slider_home));

        NavigationMenu settings = new NavigationMenu(getString(R.string.settings));
        settings.setViewType(VIEW_TYPE_MENU_LIST);
        settings.setIcon(getResources().getDrawable(R.drawable.menue_slider_settings));

        NavigationMenu support = new NavigationMenu(getString(R.string.support),getString(R.string.help));
        support.setViewType(VIEW_TYPE_MENU_LIST);
        support.setIcon(getResources().getDrawable(R.drawable.menue_slider_hilfe));

        NavigationMenu email_support = new NavigationMenu(getString(R.string.email_support));
        email_support.setViewType(VIEW_TYPE_MENU_LIST);
        email_support.setIcon(getResources().getDrawable(R.drawable.menue_slider_email_support));

        NavigationMenu info = new NavigationMenu(getString(R.string.info));
        info.setViewType(VIEW_TYPE_MENU_LIST);
        info.setIcon(getResources().getDrawable(R.drawable.menue_slider_info));

        NavigationMenu close = new NavigationMenu(getString(R.string.exit));
        close.setViewType(VIEW_TYPE_MENU_LIST);
        close.setIcon(getResources().getDrawable(R.drawable.menue_slider_beenden));


        menuItems.add(home);
        menuItems.add(settings);

        // With no current lock, both optional entries are left out.
        if(StartApplication.getLock() != null) {
            if (StartApplication.getLock().isILockITPlus()) {
                Log.d(LOG_TAG, "setMenu: IS ILOCKIT PLUS ");
                NavigationMenu logbook = new NavigationMenu(getString(R.string.logbook));
                logbook.setViewType(VIEW_TYPE_MENU_LIST);
                logbook.setIcon(getResources().getDrawable(R.drawable.ic_history));
                menuItems.add(logbook);
            }
        }

        if(StartApplication.getLock() != null) {
            if (StartApplication.getLock().isGPS()) {
                Log.d(LOG_TAG, "setMenu: IS ILOCKIT GPS");
                NavigationMenu livetracker = new NavigationMenu(getString(R.string.activity_live_tracking));
                livetracker.setViewType(VIEW_TYPE_MENU_LIST);
                livetracker.setIcon(getResources().getDrawable(R.drawable.ic_menu_live_tracker));
                menuItems.add(livetracker);
            }
        }

        menuItems.add(support);
        menuItems.add(email_support);
        menuItems.add(info);
        menuItems.add(close);


        return menuItems;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's state after restoration. Then DataAsync loads
        // the locks; the drawer adapter exists only once its onPostExecute has run.
        baseNavDrawerMvc.drawerToggleSyncState();
        new DataAsync().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any sign-out progress dialog so it does not stay up after the screen leaves the
        // foreground.
        baseNavDrawerMvc.hideProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        baseNavDrawerMvc.drawerToggleOnConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer.
        if (baseNavDrawerMvc.drawerToggleOnOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads every lock from the database on a background thread and builds the drawer adapter on
     * the main thread.
     */
    private class DataAsync extends AsyncTask<Void,Void, List<Lock>>{

        @Override
        protected List<Lock> doInBackground(Void... voids) {
            return db.lockDao().getAllLocks();
        }

        @Override
        protected void onPostExecute(List<Lock> locks) {
            super.onPostExecute(locks);
            List<Lock> locksSelected = new ArrayList<>();
            for(Lock l : locks){
                // When signed out, GPS locks are left out of the list; when signed in, all locks
                // are kept. For example, locks [A (GPS), B] while signed out give [B].
                if(!isSignIn && l.isGPS()){
                    locksSelected.add(l);
                }
            }

            // Matches are collected first and removed afterwards, because removing from the list
            // inside the for-each loop would throw ConcurrentModificationException.
            locks.removeAll(locksSelected);

            Log.d(BaseNavDrawerActivity.LOG_TAG, "onPostExecute: lock size "+
                    locks.size());
            // setMenu runs here, after the locks have loaded, so it reads the current lock's Plus
            // and GPS flags at that moment.
            baseNavDrawerMvc.initAdapter(setMenu(), locks);
        }
    }


    /**
     * All three overloads put the screen's view inside the drawer's content frame instead of
     * replacing the drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        baseNavDrawerMvc.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        baseNavDrawerMvc.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        baseNavDrawerMvc.setContentView(view, params);
    }

    /**
     * Asks for fine location only when it is missing; if it is already granted, nothing happens
     * here.
     */
    public void onLockSwitched() {
        if(!Permissions.isLocation(this)){
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION_CODE );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION_CODE : {
                // grantResults is empty when the request is cancelled. Only the first entry is
                // checked, because only one permission is requested. After the Bluetooth enabler
                // finishes, the device reconnects whatever result it reports.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), this, result -> {
                        LEDeviceImpl.getInstance().reconnect();
                    });
                }
                return;
            }
        }
    }

    public void closeDrawers() {
        baseNavDrawerMvc.closeDrawers();
    }

    /**
     * Passes the view's drawer events on to every DrawerListener registered on this activity.
     */
    @Override
    public void onDrawerStateChanged(DrawerState state) {
        for(DrawerListener l : getListeners()){
            l.onDrawerStateChange(state);
        }
    }

    public interface DrawerListener{
        void onDrawerStateChange(DrawerState state);
    }

    public void updateLockNameInNavMenu(int position) {
        baseNavDrawerMvc.updateLockName(position);
    }

    public NavigationMenuAdapter getAdapter(){
        return baseNavDrawerMvc.getAdapter();
    }
}
