/*
 * Drives MainActivity in Robolectric while changing coins through CoinWallet and backgrounds
 * through BackGroundManager. It then reads the coin button text and the resource id of the
 * background_container drawable. The screen picks up these values when it is created or resumed,
 * so the tests pause and resume the controller after changing state.
 */
package com.fennovo.wen.zfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.fennovo.wen.zfan.manager.BackGroundManager;
import com.fennovo.wen.zfan.manager.BackGroundManager.BackGround;
import com.fennovo.wen.zfan.manager.CoinWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String coins(Activity screen) {
        return ((Button) screen.findViewById(R.id.coin_btn)).getText().toString();
    }

    private static Integer background(Activity screen) {
        Drawable drawable = screen.findViewById(R.id.background_container).getBackground();
        // Robolectric's shadow tells which drawable resource made the background; null means no
        // background is set.
        return drawable == null ? null : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsBalanceAndTheDrawableOfEachBackground() {
        CoinWallet.earn(context, 25);
        // Indexed by each background's ordinal, so the order must follow the BackGround enum.
        int[] drawables = {R.drawable.bg_3, R.drawable.bg_5, R.drawable.bg_4, R.drawable.bg_2};
        for (BackGround background : BackGround.values()) {
            BackGroundManager.purchase(context, background);
            BackGroundManager.applyBackground(context, background);
            // A fresh activity each round, so the background is read as it stands at creation.
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(drawables[background.ordinal()], (int) background(screen));
        }
        // Every purchase in the loop succeeded, since each background was then shown, so the four
        // together cost 20 of the 25 coins, leaving 5.
        assertEquals("5", coins(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void earningAndSpendingChangeTheBalanceShown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The balance starts at 0, so nothing from another test survives into this one.
        assertEquals("0", coins(controller.get()));
        CoinWallet.earn(context, 10);
        CoinWallet.spend(context, 4);
        // 10 earned minus 4 spent gives 6, which shows only after the resume.
        assertEquals("6", coins(controller.pause().resume().get()));
    }

    @Test
    public void buyingABackgroundNeedsEnoughCoins() {
        CoinWallet.earn(context, 5);
        // With 5 coins BACKGROUND3 is refused and nothing is taken; BACKGROUND2 then costs 4,
        // leaving 1.
        assertFalse(BackGroundManager.purchase(context, BackGround.BACKGROUND3));
        assertEquals(5, CoinWallet.getCurrentNum(context));
        assertFalse(BackGroundManager.isOwned(context, BackGround.BACKGROUND3));
        assertTrue(BackGroundManager.purchase(context, BackGround.BACKGROUND2));
        assertEquals(1, CoinWallet.getCurrentNum(context));
        assertTrue(BackGroundManager.isOwned(context, BackGround.BACKGROUND2));
    }

    @Test
    public void onlyAnOwnedBackgroundIsAppliedAtTheNextResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CoinWallet.earn(context, 2);
        // Applying a background that is not yet owned returns false and leaves no background.
        assertFalse(BackGroundManager.applyBackground(context, BackGround.BACKGROUND1));
        assertNull(background(controller.pause().resume().get()));
        BackGroundManager.purchase(context, BackGround.BACKGROUND1);
        assertTrue(BackGroundManager.applyBackground(context, BackGround.BACKGROUND1));
        assertEquals(R.drawable.bg_3, (int) background(controller.pause().resume().get()));
    }
}
