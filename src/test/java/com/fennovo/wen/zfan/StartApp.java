/*
 * Starts the app the way the launcher would, in Robolectric, then prints the coin button text and
 * the background's resource name, or "none".
 */
package com.fennovo.wen.zfan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test (the README's start command runs it; the test run leaves it out):
 * launches the launcher activity in Robolectric, with Play's billing stand-in registered, and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PlayStore.install();
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the manifest's launcher entry, so whichever activity is declared there is the
        // one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Looked up by name from the intent's component, because buildActivity needs a Class
        // rather than a component name.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity sees the same Intent it would get from
        // the launcher.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        Button coins = screen.findViewById(R.id.coin_btn);
        Drawable background = screen.findViewById(R.id.background_container).getBackground();
        System.out.println("Coin button: " + coins.getText());
        // The drawable's resource id is turned back into its entry name; with no background the
        // line reads none.
        System.out.println("Background: " + (background == null ? "none"
                : app.getResources().getResourceEntryName(shadowOf(background).getCreatedFromResId())));
    }
}
