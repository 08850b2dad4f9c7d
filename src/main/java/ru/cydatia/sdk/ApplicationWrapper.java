/*
 * Initializes SDK state at application start, in the primary process only: stores the application
 * context in the shared SdkHolder unless one is already set, then registers the ActivityCallbacks
 * singleton. Exceptions in this setup are logged, counted and handed to SdkHolder.reportError
 * rather than propagated out of onCreate.
 */
package ru.cydatia.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dpforge.primaree.ApplicationExtensions;

/**
 * Application that sets the SDK context and registers the activity callbacks
 * in the primary process.
 */

public class ApplicationWrapper extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (!ApplicationExtensions.isPrimaryProcess(this))
            return;

        try {
            Context appContext = getApplicationContext();
            SdkHolder holder = SdkHolder.INSTANCE;
            // An existing context is kept, so the first one set wins.
            if (holder.context == null) {
                holder.context = appContext;
            }
            registerActivityLifecycleCallbacks(ActivityCallbacks.INSTANCE);
        } catch (Exception err) {
            Log.e("ScoringSdk", err.getMessage(), err);

            ErrorCounters.INSTANCE.errorCount++;
            Log.e("ScoringSdk", "Error in ApplicationWrapper.onCreate()", err);
            SdkHolder.INSTANCE.reportError(
                    new androidx.core.content.res.K("Error in ApplicationWrapper.onCreate()", 27, err));
        }
    }

}
