/*
 * Runs one billing action for a pay request passed in by intent extras, and hands the outcome back
 * to the caller through setResult. onCreate decodes the pay info and starts IabHelper setup. The
 * setup callback queries the inventory, and the inventory callback branches on the action type: it
 * consumes an owned item, returns it, or launches a purchase. The purchase and consume callbacks
 * keep a PayRecordStore record in step with billing. Every path ends in finishWithResult, which
 * packs the pay info and a message, hides the spinner and closes the activity.
 */
package com.fennovo.wen.zfan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.facebook.paysdk.wallet.CommonPayInfo;
import com.facebook.paysdk.wallet.PayRecordStore;
import com.jodo.paysdk.wallet.GooglePayInfo;

/**
 * Acts as the listener for all four IabHelper callbacks, so each asynchronous step calls back into
 * this instance and reads the fields set in onCreate.
 */
public class PayResultActivity extends Activity implements
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnConsumeFinishedListener {

	private IabHelper billingHelper;
	/**
	 * Chosen by the caller: 100 consumes an owned item, 200 returns an owned item or starts a
	 * purchase, and 300 only looks for an owned item. It defaults to 200 when the extra is absent.
	 */
	private int actionType;
	private CommonPayInfo payInfo;
	private String packageName;
	/**
	 * Set only when the inventory already holds the SKU under action 200 or 300, so it is null in
	 * every other success result.
	 */
	private Purchase purchase;
	private ProgressDialog progressDialog = null;

	/**
	 * Builds a non-cancelable spinner so the user can't dismiss it mid-flow. If construction
	 * throws, progressDialog stays null and show and dismiss then do nothing.
	 */
	private void createProgressDialog() {
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Order checking");
			progressDialog.setCancelable(false);
		} catch (Exception e) {
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// Continues to the inventory query only when result.t() is true; otherwise result.c() is
		// passed on as the failure message.
		if (result.t()) {
			billingHelper.queryInventoryAsync(true, this);
		} else {
			finishWithResult(true, "onIabSetup", result.c());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets the billing helper claim the result of the purchase flow it launched, which is how
		// onIabPurchaseFinished gets reached; other results go to the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createProgressDialog();
		showProgressDialog();
		Intent intent = getIntent();
		if (intent == null) {
			finishWithResult(true, "onCreate",
					"Illegal activity-start request!");
			return;
		}
		actionType = intent.getIntExtra("Action Type Key", 200);
		// Tries three encodings under the same key in turn: a parcelable of the first
		// GooglePayInfo type, one of the second type, then a JSON string. Each failure falls
		// through to the next, and if all three fail payInfo stays null.
		try {
			payInfo = CommonPayInfo.fromGooglePayInfo(intent.<GooglePayInfo>getParcelableExtra("Google Pay Info Key"));
		} catch (Exception e) {
			try {
				payInfo = CommonPayInfo.fromGooglePayInfo(intent.<com.gami.paysdk.wallet.GooglePayInfo>getParcelableExtra("Google Pay Info Key"));
			} catch (Exception e1) {
				try {
					payInfo = CommonPayInfo.fromJson(intent.getStringExtra("Google Pay Info Key"));

				} catch (Exception e2) {
				}
			}
		}
		if (payInfo == null) {
			finishWithResult(true, "onCreate",
					"info tranceform error");
			return;
		}
		packageName = intent.getStringExtra("Package Name Key");
		// the wallet version is read but not used
		intent.getIntExtra("Wallet Version Key", 1);
		if (payInfo == null || packageName == null) {
			finishWithResult(true, "onCreate",
					"Google-pay info and  pkg-name can not be null!");
			return;
		}
		// Setup is asynchronous, so onCreate ends here and the flow resumes in onIabSetupFinished.
		billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.startSetup(this);
	}

	public void showProgressDialog() {
		try {
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.t()) {
			if (inv.eu(payInfo.getSkuId())) {
				// Owned item: 100 consumes it and finishes in onConsumeFinished, while 200 and 300
				// return it as a success without buying again.
				switch (actionType) {
				case 100:
					billingHelper.consumeAsync(inv.t(payInfo.getSkuId()), this);
					break;
				case 200:
				case 300:
					purchase = inv.t(payInfo.getSkuId());
					finishWithResult(false, "onQueryInventory", "");
					break;
				}
			} else {
				// Not owned: only 200 starts a purchase, with request code 10001 and the CP order
				// id, and its result returns through onActivityResult. 300 and 100 fail because
				// there is nothing to check or consume.
				switch (actionType) {
				case 200:
					billingHelper
							.c(PayResultActivity.this,
									payInfo.getSkuId(),
									10001,
									this,
									payInfo.getCpOrderId());
					break;
				case 300:
					finishWithResult(true, "onQueryInventoryThenCheckPurchase",
							"Ask to check and no result.");
					break;
				case 100:
					finishWithResult(true, "onQueryInventoryThenCheckPurchase",
							"Ask to consume but can't find the purchase.");
					break;
				}
			}
		} else {
			finishWithResult(true, "onQueryInventory", result.c());
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.t()) {
			// The local record is written right after a successful purchase, and billingHelper.c
			// is called only once it is stored.
			if (PayRecordStore.insertRecord(PayResultActivity.this, payInfo).success) {
				billingHelper.c(PayResultActivity.this);
			} else {
				finishWithResult(true, "onIabPurchase",
						"Failed to insert local record.");
			}
		} else {
			finishWithResult(true, "onIabPurchase", result.c());
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (result.t()) {
			// Drops the record written at purchase time once the consume succeeds.
			if (PayRecordStore.deleteRecord(PayResultActivity.this, payInfo).success) {
				finishWithResult(false, "", "");
			} else {
				finishWithResult(true, "onConsume",
						"Failed to delete local record.");
			}
		} else {
			finishWithResult(true, "onConsume", result.c());
		}
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Failure sets result code 20 with the message "prefix: message"; for example, prefix
	 * onConsume gives "onConsume: Failed to delete local record.". Success sets code 10 with "no
	 * error" and the purchase field. The pay info is echoed back only if it was decoded, and
	 * billingHelper is checked because onCreate can fail before creating it.
	 */
	private void finishWithResult(boolean failed, String prefix, String message) {
		Intent data = new Intent();
		if (payInfo != null) {
			data.putExtra("Google Pay Info Key",
					payInfo.toGooglePayInfo());
		}
		if (failed) {
			data.putExtra("Fail Msg Key", prefix + ": " + message);
			setResult(20, data);
		} else {
			data.putExtra("Fail Msg Key", "no error");
			data.putExtra("Google Purchase Key", purchase);
			setResult(10, data);
		}
		dismissProgressDialog();
		if (billingHelper != null) {
			billingHelper.c();
		}
		finish();
	}

}
