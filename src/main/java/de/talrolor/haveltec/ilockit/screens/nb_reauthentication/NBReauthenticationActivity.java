/*
 * Runs the re-authentication flow as a full-screen activity. On start it closes the BLE manager,
 * stops the long-running service, builds the view MVC, hides the toolbar and tabs, and installs a
 * pager whose pages change only through setNonSwipeableCurrentItem. Those calls come from the back
 * button, goToPage, passReauthenticationOptions and the TASTER error. Page 0 is cast to the
 * options fragment and page 1 to the instruction-steps fragment, so the adapter must keep that
 * order. Cancel starts LEService, opens HomeActivity and finishes.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationInstructionStepsFragment;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptions;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptionsFragment;
import de.talrolor.haveltec.ilockit.screens.setup.help.HelpDialogFragment;

public class NBReauthenticationActivity extends BaseViewPagerActivity
        implements NBReauthenticationViewMvc.Listener, BaseViewPagerActivity.Listener, NBReauthenticationListener {

    private NBReauthenticationViewPagerAdapter nbReauthenticationViewPagerAdapter;
    private NBReauthenticationViewMvc nbReauthenticationViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show activity in full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // close and stop all BLE services
        LEManagerImpl.getInstance().close();
        UtilsNavigator.stopLongRunningService(this);

        // bind UI with MVC pattern
        nbReauthenticationViewMvc = new NBReauthenticationViewMvcImpl(LayoutInflater.from(this), null);

        hideToolbar();
        hideTabLayout();

        // setup listeners
        nbReauthenticationViewMvc.registerListener(this);
        // Registers the activity with its base class for pager callbacks such as onPageScrolled.
        registerListener(this);

        // init fragments in a view pager
        nbReauthenticationViewPagerAdapter = new NBReauthenticationViewPagerAdapter(getSupportFragmentManager());
        initNonSwipableAdapter(nbReauthenticationViewPagerAdapter);

        // The content view is set last, after the adapter is installed on the view MVC's layout.
        setContentView(nbReauthenticationViewMvc.getRootView());
    }


    // set UI on page change
    @Override
    public void onPageScrolled(int position) {
        // Later checks can override earlier ones. On page 1 with back and help both visible, back
        // is first set to GONE and then set VISIBLE again by case 1. On page 0 it always ends
        // GONE.
        if(nbReauthenticationViewMvc.getBackBtnVisbility() == View.VISIBLE && nbReauthenticationViewMvc.getHelpBtnVisibility() == View.VISIBLE){
            nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
        }

        // On an NBReauthenticationFragment page the user can neither go back nor cancel, unless
        // the switch below shows back on page 1.
        if(nbReauthenticationViewPagerAdapter.getFragment(position) instanceof NBReauthenticationFragment){
            nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
            nbReauthenticationViewMvc.setCancelBtnVisibility(View.GONE);
        }

        switch (position) {
            case 0:
                nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
                break;
            case 1:
                nbReauthenticationViewMvc.setBackBtnVisibility(View.VISIBLE);
                break;
        }
    }

    // register listeners
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister calls in onStop, so listeners are active again each time the
        // activity returns to the foreground.
        nbReauthenticationViewMvc.registerListener(this);
        registerListener(this);
    }

    // unregister listeners
    @Override
    protected void onStop() {
        super.onStop();
        nbReauthenticationViewMvc.unregisterListener(this);
        unregisterListener();
    }

    @Override
    public void onCancelClicked() {
        // start LE service, go to home and close the activity
        startService(new Intent(this, LEService.class));
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes this activity, so back from HomeActivity does not return to the flow.
        finish();
    }

    // start help dialog fragment
    @Override
    public void onHelpClicked() {
        HelpDialogFragment dialogHelp = new HelpDialogFragment();
        Bundle args = new Bundle();
        // The help dialog reads this argument under this key to choose its layout.
        args.putInt("INTRO_HELP_SET_LAYOUT", 1);
        dialogHelp.setArguments(args);
        ShowDialogHelper.showDialog(dialogHelp, this, "TAG_DIALOG_HELP");
    }

    // go to previous step
    @Override
    public void onBackClicked() {
        // onPageScrolled hides the back button on page 0, so this normally runs from page 1 and
        // returns to page 0.
        setNonSwipeableCurrentItem(getNonSwipeableCurrentItem()-1);
    }

    // hide help and cancel buttons
    @Override
    public void hideBottomButtons() {
        // SEARCH errors later show both buttons again.
        nbReauthenticationViewMvc.setHelpBtnVisibility(View.GONE);
        nbReauthenticationViewMvc.setCancelBtnVisibility(View.GONE);
    }

    // show errors in the UI
    @Override
    public void errors(NBReauthenticationErrors nbReauthenticationErrors) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (nbReauthenticationErrors){
            case GENERAL:
                hideNonSwipeableViewPager();
                // The general error replaces the hidden pager inside frameLayout. The back-stack
                // entry lets the system back button pop it.
                fragmentTransaction.add(R.id.frameLayout, new NBReauthenticationGeneralErrorFragment(), "NB_REAUTHENTICATION_GENERAL_ERROR");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case SEARCH:
                nbReauthenticationViewMvc.setHelpBtnVisibility(View.VISIBLE);
                nbReauthenticationViewMvc.setCancelBtnVisibility(View.VISIBLE);
                break;
            case TASTER:
                Log.d("NBReauthentication", "errors: ");
                Handler handler = new Handler(getMainLooper());
                // Posting to the main looper runs setErrorText after the current main-thread work,
                // while the jump to page 0 happens right away.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((NBReauthenticationOptionsFragment)nbReauthenticationViewPagerAdapter.getFragment(0)).setErrorText();
                    }
                });
                setNonSwipeableCurrentItem(0);
                break;
        }
    }

    // change fragment
    @Override
    public void goToPage(int pageNum) {
        setNonSwipeableCurrentItem(pageNum);
    }

    // pass reauthentication options to instruction fragment
    @Override
    public void passReauthenticationOptions(NBReauthenticationOptions reauthenticationSteps) {
        ((NBReauthenticationInstructionStepsFragment) nbReauthenticationViewPagerAdapter.getFragment(1)).setInstructions(reauthenticationSteps);
        setNonSwipeableCurrentItem(1);
    }
}
