/*
 * Registers a billing service under the bind intent that the app's helpers use, and returns it so
 * tests can set whether payment goes through and ask what is owned. Call it before a helper starts
 * setup.
 */
package com.fennovo.wen.zfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;

/**
 * Registers the stand-in of Google Play's billing service for the intent that the billing helpers
 * bind, as on a device with Play installed.
 */
final class PlayStore {

    static InAppBillingService install() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingService service = new InAppBillingService(app);
        // The same action and package that IabHelper binds; if either differed, bindService would
        // find nothing and setup would fail, as in BillingHelperTest's first test.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
        return service;
    }
}
