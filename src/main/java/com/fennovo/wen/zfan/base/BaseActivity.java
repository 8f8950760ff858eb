/*
 * Gives subclasses a shared refresh on resume: when shouldRefresh() allows it, the stored coin
 * count is shown on a coin button and the chosen background drawable is set on a container. Either
 * view is skipped when the current layout lacks it.
 */
package com.fennovo.wen.zfan.base;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennovo.wen.zfan.R;
import com.fennovo.wen.zfan.manager.CoinWallet;
import com.fennovo.wen.zfan.prefs.PreferenceStore;

public abstract class BaseActivity extends Activity {


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a subclass returning true picks up the stored values each time
        // it returns to the foreground.
        if (shouldRefresh())
            applyBackground();
    }

    protected abstract boolean shouldRefresh();

    protected void applyBackground() {
        int background = PreferenceStore.getIntValue(this, "background");
        int coins = CoinWallet.getCurrentNum(this);
        Button coin_btn = findViewById(R.id.coin_btn);
        LinearLayout linearLayout = findViewById(R.id.background_container);
        if (coin_btn != null)
            coin_btn.setText(coins + "");

        if (linearLayout == null)
            return;
        // Only values 1 to 4 map to a drawable, and the mapping does not follow the drawable
        // names: 2 gives bg_5 and 3 gives bg_4. Any other value leaves the background unchanged.
        switch (background) {
            case 1:
                linearLayout.setBackgroundResource(R.drawable.bg_3);
                break;
            case 2:
                linearLayout.setBackgroundResource(R.drawable.bg_5);
                break;
            case 3:
                linearLayout.setBackgroundResource(R.drawable.bg_4);
                break;
            case 4:
                linearLayout.setBackgroundResource(R.drawable.bg_2);
                break;
        }
    }
}
