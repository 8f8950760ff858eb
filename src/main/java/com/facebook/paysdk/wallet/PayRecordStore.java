/*
 * Keeps a local SQLite table of purchase records keyed by the device's first Google account.
 * insertRecord stores a row with the order's sku, order id, token and timestamp, and deleteRecord
 * removes rows by account and sku. Both open one lazily created, shared helper, close it in
 * finally and report the outcome only as a success flag.
 */
package com.facebook.paysdk.wallet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class PayRecordStore {

	private static class PayRecordDbHelper extends SQLiteOpenHelper {

		public PayRecordDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public PayRecordDbHelper(Context context) {
			// The table shares the database file name. Version 7 is what onUpgrade migrates
			// toward.
			this(context, "jodoplay_gp_records", null, 7);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// There is no primary key or unique constraint, so repeated inserts for the same sku
			// add duplicate rows.
			String createTable = "CREATE TABLE IF NOT EXISTS jodoplay_gp_records" +
			"("
			+ "account"		+ " TEXT, "
			+ "skuid"		+ " TEXT, "
			+ "cporderid"	+ " TEXT, "
			+ "token"		+ " TEXT, "
			+ "inserttime" 	+ " INTEGER, "
			+ "app_type" 	+ " INTEGER, "
			+ "jodowalletpn" 	+ " TEXT"
			+ ")";
			db.execSQL(createTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Guards against downgrades or equal versions, which skip every change.
			if (newVersion <= oldVersion) {
				return;
			}
			db.beginTransaction();
			// Versions 1 to 5 are dropped and recreated, losing stored rows. Version 6 keeps its
			// rows and only gains the jodowalletpn column; for example, an upgrade from 6 to 7
			// runs just the ALTER.
			switch(oldVersion) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				db.execSQL("DROP TABLE IF EXISTS jodoplay_gp_records");
				onCreate(db);
				break;
			case 6:
				db.execSQL("ALTER TABLE jodoplay_gp_records ADD COLUMN jodowalletpn TEXT");
				break;
			}
			// Without marking success, endTransaction would roll back the drop, create or alter.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	public static class PayRecordResult {
		public boolean success;
		
		public PayRecordResult(boolean success, String errMsg) {
			this.success = success;
		}
	}

	/**
	 * Created on first use with the caller's application context and shared by all calls. It is
	 * closed after every insert or delete.
	 */
	private static PayRecordDbHelper dbHelper;
	
	/**
	 * Uses the first account of type com.google. Devices with no such account all share the
	 * "NoAccount" key, so their records match each other on delete.
	 */
	private static String getAccountName(Context context){
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.google");
		if(accounts.length > 0){
			return accounts[0].name;
		}
		else{
			return "NoAccount";
		}  
	}
	
	public static PayRecordResult insertRecord(Context context,
			CommonPayInfo info) {

		if (dbHelper == null) {
			// The application context is stored so the static helper does not hold the caller's
			// activity.
			dbHelper = new PayRecordDbHelper(context.getApplicationContext());
		}

		boolean isException = false;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("account", getAccountName(context));
			values.put("skuid", info.getSkuId());
			values.put("cporderid", info.getCpOrderId());
			values.put("token", info.getToken());
			// Stored in seconds, for example 1,700,000,000,123 ms becomes 1,700,000,000.
			values.put("inserttime", System.currentTimeMillis() / 1000l);
			values.put("app_type", info.getType());
			// A null or empty wallet package is stored as "", so rows written here never hold null
			// in that column.
			if(TextUtils.isEmpty(info.getWalletPn())) {
				values.put("jodowalletpn", "");
			} else {
				values.put("jodowalletpn", info.getWalletPn());
			}
			long insertResult = database.insert("jodoplay_gp_records", null,
					values);
			// SQLiteDatabase.insert returns -1 when the row could not be added. The early return
			// still runs finally, which closes the helper.
			if (insertResult != -1) {
				return new PayRecordResult(true, "No error.");
			}
		} catch (Exception e) {
			isException = true;
		} finally {
			dbHelper.close();
		}
		
		// An exception from opening or writing picks the first message; reaching here without one
		// means insert returned -1.
		if (isException) {
			return new PayRecordResult(false, "An error occurs when opening the db.");
		} else {
			return new PayRecordResult(false, "An error occurs when inserting to the db.");
		}
	}

	public static PayRecordResult deleteRecord(Context context,
			CommonPayInfo info) {
		
		boolean isException = false;
		if (dbHelper == null) {
			dbHelper = new PayRecordDbHelper(context.getApplicationContext());
		}

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Removes every row for this account and sku, whatever its cporderid or token. Two
			// duplicate rows give ret 2 and one success.
			int ret = db.delete("jodoplay_gp_records",
					"account = ? AND skuid = ?", new String[] {
							getAccountName(context), info.getSkuId() });
			if (ret != 0) {
				return new PayRecordResult(true, "No error.");
			}
		} catch (Exception e) {
			isException = true;
		} finally {
			dbHelper.close();
		}
		
		if (isException) {
			return new PayRecordResult(false, "An error occurs when opening the db.");
		} else {
			// Zero deleted rows also count as failure, so deleting an absent record reports
			// success false.
			return new PayRecordResult(false, "No row has been affected in deleting local record.");
		}
	}
}
