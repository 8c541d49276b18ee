package com.lottery.main;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// Not a test: starts the app as Android's launcher would, under Robolectric (its host here),
// and prints what it opened. Run it with: mvn test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName());
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Bridge: window." + MainActivity.JS_INTERFACE_NAME + " -> "
                + shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME).getClass().getName());
    }
}
