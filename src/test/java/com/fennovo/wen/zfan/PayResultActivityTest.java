/*
 * Drives PayResultActivity as another app would. An Intent carries an action code, the caller's
 * package and the pay info, as JSON or as a jodo or gami parcelable. The activity finishes with
 * result code 10 and "no error", or with 20 and a failure message. The service from PlayStore
 * answers the binding and, for a buy, the purchase screen. Paid purchases go into the
 * jodoplay_gp_records database, which the tests read directly and also build in older schemas to
 * check PayRecordStore's upgrade.
 */
package com.fennovo.wen.zfan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.lang.reflect.Field;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.Purchase;
import com.facebook.paysdk.wallet.CommonPayInfo;
import com.facebook.paysdk.wallet.PayRecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PayResultActivityTest {

    /**
     * Compared exactly against the Fail Msg Key extra, so any change of wording breaks these
     * tests.
     */
    private static final String CANT_CHECK = "onQueryInventoryThenCheckPurchase: Ask to check and no result.";
    private static final String CANT_CONSUME =
            "onQueryInventoryThenCheckPurchase: Ask to consume but can't find the purchase.";

    private InAppBillingService play;

    /** PayRecordStore keeps its database helper, made with an earlier test's context, in a static. */
    @Before
    public void forgetEarlierTestsDatabase() throws ReflectiveOperationException {
        // Clearing the static through reflection makes the next PayRecordStore call build a helper
        // for this test's application instead of reusing the earlier context.
        Field dbHelper = PayRecordStore.class.getDeclaredField("dbHelper");
        dbHelper.setAccessible(true);
        dbHelper.set(null, null);
    }

    private static String json(String sku) {
        // Every test pays with this JSON, changing only the SKU; WalletPN is the value later read
        // back from the jodowalletpn column.
        return "{\"token\":\"tk\",\"itemId\":\"item\",\"cpOrderId\":\"order-7\",\"price\":99,\"skuId\":\"" + sku
                + "\",\"WalletPN\":\"com.other.wallet\",\"ext\":\"ext\",\"googlePayOrderId\":\"gp-1\","
                + "\"productName\":\"Coins\",\"roleName\":\"hero\",\"serverId\":\"s1\",\"serverName\":\"north\","
                + "\"uId\":\"u42\",\"roleLevel\":3,\"isPriceFixed\":true}";
    }

    private static byte[] bytes(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // The raw parcel bytes make two objects comparable field for field without an equals
        // method.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static Activity start(Intent request) {
        Activity activity = Robolectric.buildActivity(PayResultActivity.class, request).setup().get();
        // Runs queued main-looper work, such as the service binding and its callbacks, before the
        // test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Another app's request for the SKU; Play's purchase screen, if it opens, answers at once. */
    private Activity pay(int action, String sku) {
        // The tests use these action codes: 200 buys, 300 checks for an owned purchase and 100
        // consumes one.
        Activity activity = start(new Intent().putExtra("Action Type Key", action)
                .putExtra("Package Name Key", "com.other.game").putExtra("Google Pay Info Key", json(sku)));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Only a buy opens the purchase screen; check and consume start nothing, so screen is null
        // for them.
        if (screen != null) {
            Instrumentation.ActivityResult answer = play.answer(screen.intent);
            shadowOf(activity).callOnActivityResult(screen.requestCode, answer.getResultCode(),
                    answer.getResultData());
        }
        return activity;
    }

    private static Intent result(Activity activity, int code, String message) {
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(message, result.getStringExtra("Fail Msg Key"));
        return result;
    }

    private static String purchasedSku(Activity activity) {
        // A successful result carries the Purchase as a serializable extra; its SKU shows which
        // item was bought or found.
        return ((Purchase) result(activity, 10, "no error").getSerializableExtra("Google Purchase Key")).getSku();
    }

    private static int rows(String sku) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("jodoplay_gp_records").getPath();
        // Opened read-only straight from the file, bypassing PayRecordStore, so the count reflects
        // what was actually stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT * FROM jodoplay_gp_records WHERE skuid = ?", new String[] {sku})) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void eachPayInfoFormComesBackInItsOwnForm() {
        com.jodo.paysdk.wallet.GooglePayInfo jodo = new com.jodo.paysdk.wallet.GooglePayInfo(
                null, "merchant", "product", "order", 99, "sku", "com.other.wallet");
        jodo.setUserId("user");
        jodo.setNotifyUrl("notify");
        jodo.setCallbackUrl("callback");
        jodo.setSign("sign");
        jodo.setSubject("subject");
        jodo.setBody("body");
        jodo.setExtra("extra");
        jodo.setQuantity(4);
        jodo.setSandbox(true);
        com.gami.paysdk.wallet.GooglePayInfo gami = new com.gami.paysdk.wallet.GooglePayInfo(
                null, "merchant", "product", "order", 99, "sku", "com.other.wallet");
        gami.setUserId("user");
        gami.setNotifyUrl("notify");
        gami.setCallbackUrl("callback");
        gami.setSign("sign");
        gami.setSubject("subject");
        gami.setBody("body");
        gami.setAttach("attach");
        gami.setQuantity(4);
        gami.setSandbox(true);
        // For each form the activity hands back the same class with identical parcel bytes, so no
        // field is lost or moved on the way through CommonPayInfo.
        for (Parcelable info : new Parcelable[] {jodo, gami}) {
            Activity activity = start(new Intent().putExtra("Package Name Key", "com.other.game")
                    .putExtra("Google Pay Info Key", info));
            Parcelable back = shadowOf(activity).getResultIntent().getParcelableExtra("Google Pay Info Key");
            assertSame(info.getClass(), back.getClass());
            assertArrayEquals(bytes(info), bytes(back));
        }
        Activity activity = start(new Intent().putExtra("Package Name Key", "com.other.game")
                .putExtra("Google Pay Info Key", json("coins")));
        // The same request with JSON pay info ends with 20 and no parcelable in the result.
        assertEquals(20, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getParcelableExtra("Google Pay Info Key"));
    }

    @Test
    public void unreadablePayInfoOrMissingPackageEndsWith20() {
        result(start(new Intent().putExtra("Package Name Key", "com.other.game")
                .putExtra("Google Pay Info Key", "not pay info")), 20, "onCreate: info tranceform error");
        result(start(new Intent().putExtra("Google Pay Info Key", json("coins"))), 20,
                "onCreate: Google-pay info and  pkg-name can not be null!");
    }

    @Test
    public void commonPayInfoKeepsItsFieldsThroughAParcel() {
        CommonPayInfo info = CommonPayInfo.fromJson(json("coins"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, CREATOR would read from past the written data.
        parcel.setDataPosition(0);
        assertArrayEquals(bytes(info), bytes(CommonPayInfo.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void buyIsRefusedUnpaidAndRecordedWhenPaid() {
        play = PlayStore.install();
        // Before paying is switched on, Play's screen answers as canceled, so the buy ends with 20
        // and the cancel message.
        result(pay(200, "coins"), 20, "onIabPurchase: User canceled.");
        play.setPaid(true);
        assertEquals("coins", purchasedSku(pay(200, "coins")));
        assertEquals(1, rows("coins"));
        play.setPaid(false);
        // The coins bought before were never consumed; with paying now off, the request still ends
        // with a coins purchase.
        assertEquals("coins", purchasedSku(pay(200, "coins")));
    }

    @Test
    public void checkFindsOnlyAnOwnedPurchase() {
        play = PlayStore.install();
        // Nothing is owned yet, so the check finds no purchase.
        result(pay(300, "coins"), 20, CANT_CHECK);
        play.setPaid(true);
        pay(200, "coins");
        assertEquals("coins", purchasedSku(pay(300, "coins")));
    }

    @Test
    public void consumeUsesUpAnOwnedPurchaseAndItsRow() {
        play = PlayStore.install();
        result(pay(100, "coins"), 20, CANT_CONSUME);
        play.setPaid(true);
        pay(200, "coins");
        // After a paid buy, consume succeeds, Play no longer owns coins and the row is deleted.
        result(pay(100, "coins"), 10, "no error");
        assertFalse(play.owns("coins"));
        assertEquals(0, rows("coins"));
    }

    private static File oldDatabase(int version) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("jodoplay_gp_records");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This older schema lacks the jodowalletpn column, and the version set below decides how
        // PayRecordStore's upgrade treats the file.
        db.execSQL("CREATE TABLE jodoplay_gp_records (account TEXT, skuid TEXT, cporderid TEXT, token TEXT,"
                + " inserttime INTEGER, app_type INTEGER)");
        db.execSQL("INSERT INTO jodoplay_gp_records (account, skuid) VALUES (?, ?)", new Object[] {"someone", "old"});
        db.setVersion(version);
        db.close();
        return file;
    }

    @Test
    public void recordStoreUpgradeKeepsVersion6RowsAndEmptiesOlderOnes() {
        Context context = RuntimeEnvironment.getApplication();
        CommonPayInfo info = CommonPayInfo.fromJson(json("coins"));
        File version6 = oldDatabase(6);
        // Opening the version 6 file upgrades it: the old row stays and the new row gets its
        // wallet package in the added column.
        PayRecordStore.insertRecord(context, info);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(version6.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT skuid, jodowalletpn FROM jodoplay_gp_records ORDER BY rowid", null)) {
            // Two rows, the old one and the one just inserted; the new one comes last in rowid
            // order.
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("com.other.wallet", cursor.getString(1));
        } finally {
            db.close();
        }
        assertEquals(1, rows("old"));
        SQLiteDatabase.deleteDatabase(version6);
        // A version 5 file is emptied by the upgrade, so only the new coins row remains.
        oldDatabase(5);
        PayRecordStore.insertRecord(context, info);
        assertEquals(0, rows("old"));
        assertEquals(1, rows("coins"));
    }
}
