/*
 * Tracks which of four purchasable backgrounds the user owns and which one is applied, storing
 * both through PreferenceStore. purchase checks the CoinWallet balance, spends the price and
 * appends the id to a comma-separated "HAD" string. getOwnedBackgrounds parses that string back
 * into enum values, and isOwned and applyBackground build on it, so a background can be applied
 * only once a purchase has recorded it.
 */
package com.fennovo.wen.zfan.manager;

import android.content.Context;

import com.fennovo.wen.zfan.prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class BackGroundManager {

    public static boolean isOwned(Context context, BackGround background) {
        return getOwnedBackgrounds(context).contains(background);
    }

    public static boolean applyBackground(Context context, BackGround background) {
        if (isOwned(context, background)) {
            PreferenceStore.setInt(context, "background", background.getBackgroundId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The balance is compared before spending, so a price equal to the balance succeeds and leaves
     * 0. Ownership is not checked here, so buying an owned background again appends its id a
     * second time.
     */
    public static boolean purchase(Context context, BackGround background) {
        if (CoinWallet.getCurrentNum(context) < background.getPrice()) {
            return false;
        } else {
            CoinWallet.spend(context, background.getPrice());
            // With nothing stored the read returns "", so a first purchase of BACKGROUND2 writes
            // ",2".
            PreferenceStore.setString(context, "HAD", getOwnedIds(context) + "," + background.getBackgroundId());
            return true;
        }
    }

    // Owned background ids, stored as a comma-separated list
    private static String getOwnedIds(Context context){
        return PreferenceStore.getStringValue(context, "HAD");
    }

    public static List<BackGround> getOwnedBackgrounds(Context context) {
        List<BackGround> backgroundList = new ArrayList<>();
        String ownedIds = getOwnedIds(context);
        if (ownedIds == null || ownedIds.isEmpty()) {
            return backgroundList;
        }
        String[] idArray = ownedIds.split(",");
        for (String id : idArray) {
            // An empty entry, such as the leading one in ",2", throws NumberFormatException and is
            // skipped; ids outside 1 to 4 add null.
            try {
                backgroundList.add(BackGround.getBackGround(Integer.parseInt(id)));
            } catch (Exception ignored) {

            }
        }
        return backgroundList;
    }

    public enum BackGround {
        BACKGROUND1(1, 2), BACKGROUND2(2, 4), BACKGROUND3(3, 6), BACKGROUND4(4, 8);

        int backgroundId;
        int price;

        BackGround(int backgroundId, int price) {
            this.backgroundId = backgroundId;
            this.price = price;
        }

        public static BackGround getBackGround(int id) {
            switch (id) {
                case 1:
                    return BACKGROUND1;
                case 2:
                    return BACKGROUND2;
                case 3:
                    return BACKGROUND3;
                case 4:
                    return BACKGROUND4;
            }
            return null;
        }

        public int getBackgroundId() {
            return backgroundId;
        }

        public int getPrice() {
            return price;
        }
    }
}
