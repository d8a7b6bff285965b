/*
 * Singleton bean that sends analytics events through Firebase Analytics. The name-only overload
 * and the string overload both build a Bundle and pass it to the Bundle overload; the string
 * overload stores its value under the key "value".
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The app's analytics events, through Firebase Analytics.
 */
@EBean(scope = EBean.Scope.Singleton)
public class FirebaseManager {

    @RootContext
    Context context;

    public void logEvent(String name) {
        logEvent(name, new Bundle());
    }

    public void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        logEvent(name, bundle);
    }

    public void logEvent(String name, Bundle bundle) {
        // Fetches the analytics instance on each call, using the bean's root context.
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}
