/*
 * Per-activity holder for the application CompositionRoot and an Activity. It creates a TimeCheck
 * on the first getTimeCheck call and returns that same instance on later calls.
 */
package de.talrolor.haveltec.ilockit.common.dependencyinjection;

import android.app.Activity;
import android.content.Context;

import de.talrolor.haveltec.ilockit.helper.TimeCheck;

public class ControllerCompositionRoot {

    private TimeCheck timeCheck;
    private final CompositionRoot compositionRoot;
    private Activity activity;

    public ControllerCompositionRoot(CompositionRoot _compositionRoot, Activity _activity){
        compositionRoot = _compositionRoot;
        activity = _activity;
    }

    /**
     * @return lazily created instance of {@link TimeCheck}
     */
    public TimeCheck getTimeCheck() {
        return getTimeCheckInstance();
    }


    private TimeCheck getTimeCheckInstance(){
        if(timeCheck == null)
            timeCheck = new TimeCheck();

        return timeCheck;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * The Activity itself serves as the Context, so this context lasts only as long as that
     * activity.
     */
    private Context getContext() {
        return activity;
    }

}
