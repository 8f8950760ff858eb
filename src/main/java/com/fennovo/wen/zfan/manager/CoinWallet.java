/*
 * Keeps the coin balance as an int under "currentnum", which reads as 0 when unset; spend and earn
 * each read the balance and write back the difference or the sum.
 */
package com.fennovo.wen.zfan.manager;

import android.content.Context;

import com.fennovo.wen.zfan.prefs.PreferenceStore;

public class CoinWallet {

    public static void spend(Context context, int coin) {
        PreferenceStore.setInt(context, "currentnum", getCurrentNum(context) - coin);
    }

    public static void earn(Context context, int coin) {
        PreferenceStore.setInt(context, "currentnum", getCurrentNum(context) + coin);
    }

    public static int getCurrentNum(Context context) {
        return PreferenceStore.getIntValue(context, "currentnum");
    }
}
