/*
 * Builds broadcast-style intents for item ownership and purchase. Request intents use
 * REQUEST_ACTION and carry REQUEST_TYPE and ITEM_ID. Result intents use RESULT_ACTION and carry
 * the caller's integer result under RESULT_TYPE plus ITEM_ID. Result intents do not say which kind
 * of request they answer, so a receiver can tell them apart only by item id and by what it asked
 * for.
 */
package com.ralbetro.tialock;

import android.content.Intent;

public class TiaLockIntent {

	public static final String REQUEST_ACTION = "com.ralbetro.tialock.action.request";
	public static final String RESULT_ACTION = "com.ralbetro.tialock.action.result";
	public static final String REQUEST_TYPE = "REQUEST_TYPE";
	public static final String RESULT_TYPE = "RESULT_TYPE";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";

	/**
	 * Request kinds stored as int extras under REQUEST_TYPE.
	 */
	public static final int REQUEST_CHECK_OWNED = 0x01;
	public static final int REQUEST_PURCHASE_ITEM = 0x02;

	public static Intent requestIntentCheckOwned(String itemId) {

		Intent intent = new Intent(REQUEST_ACTION);
		intent.putExtra(REQUEST_TYPE, REQUEST_CHECK_OWNED);
		intent.putExtra(ITEM_ID, itemId);
		return intent;
	}

	public static Intent requestIntentPurchaseItem(String itemId) {
		Intent intent = new Intent(REQUEST_ACTION);
		intent.putExtra(REQUEST_TYPE, REQUEST_PURCHASE_ITEM);
		intent.putExtra(ITEM_ID, itemId);
		return intent;
	}

	/**
	 * is_owend is stored unchanged, and the caller defines what its values mean.
	 */
	public static Intent resultIntentCheckOwned(String itemId, int is_owend) {

		Intent intent = new Intent(RESULT_ACTION);
		intent.putExtra(RESULT_TYPE, is_owend);
		intent.putExtra(ITEM_ID, itemId);
		return intent;
	}

	public static Intent resultIntentPurchaseItem(String itemId, int is_purchase) {
		Intent intent = new Intent(RESULT_ACTION);
		intent.putExtra(RESULT_TYPE, is_purchase);
		intent.putExtra(ITEM_ID, itemId);
		return intent;
	}
}
