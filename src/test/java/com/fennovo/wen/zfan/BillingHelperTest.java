/*
 * Checks BillingHelper against the billing service that PlayStore registers. Without the service,
 * buy fails at once. With it, the helper consumes whatever is already owned before buying and
 * consumes each paid purchase. Each test makes its own helper on a Robolectric activity, and the
 * shared calls list records, in order, which callback fired.
 */
package com.fennovo.wen.zfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.fennovo.wen.zfan.billing.BillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    private final BillingHelper.BillingCallback callback = new BillingHelper.BillingCallback() {
        @Override
        public void onSuccess() {
            calls.add("success");
        }

        @Override
        public void onFailure() {
            calls.add("failure");
        }
    };

    private BillingHelper connectedHelper() {
        BillingHelper helper = new BillingHelper(activity);
        // Runs the main looper's queued work so the service connection callback arrives before the
        // test calls buy.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /** BillingHelper consumes on a thread of its own. */
    private static void awaitConsumed(InAppBillingService play, String sku) throws InterruptedException {
        // Polls every 10 ms, at most 500 times (about 5 seconds), because consuming happens on
        // another thread; the assertion after the loop fails if the consume never finished.
        for (int i = 0; i < 500 && play.owns(sku); i++) {
            Thread.sleep(10);
        }
        assertFalse(play.owns(sku));
    }

    private Instrumentation.ActivityResult purchaseScreenAnswer(InAppBillingService play) {
        Intent screen = shadowOf(activity).getNextStartedActivity();
        return play.answer(screen);
    }

    @Test
    public void buyFailsWithoutPlaysBillingService() {
        // No service was registered, so binding fails: buy returns false and only onFailure is
        // called.
        assertFalse(connectedHelper().buy("gems", false, callback));
        assertEquals(Arrays.asList("failure"), calls);
    }

    @Test
    public void buyConsumesWhatIsOwnedAndThePurchaseItMakes() throws InterruptedException {
        InAppBillingService play = PlayStore.install();
        play.setPaid(true);
        BillingHelper helper = connectedHelper();
        helper.buy("gems", false, callback);
        // Paid at Play, but the answer never reaches the app: the item stays owned.
        purchaseScreenAnswer(play);
        assertTrue(play.owns("gems"));
        helper.buy("gems", false, callback);
        awaitConsumed(play, "gems");
        Instrumentation.ActivityResult paid = purchaseScreenAnswer(play);
        // 10 is the request code the test expects BillingHelper to have used. A paid answer makes
        // handleActivityResult return true, call onSuccess and consume the item.
        assertTrue(helper.handleActivityResult(10, paid.getResultCode(), paid.getResultData()));
        awaitConsumed(play, "gems");
        play.setPaid(false);
        helper.buy("gems", false, callback);
        Instrumentation.ActivityResult canceled = purchaseScreenAnswer(play);
        // An unpaid answer makes handleActivityResult return false and call onFailure.
        assertFalse(helper.handleActivityResult(10, canceled.getResultCode(), canceled.getResultData()));
        assertEquals(Arrays.asList("success", "failure"), calls);
    }
}
