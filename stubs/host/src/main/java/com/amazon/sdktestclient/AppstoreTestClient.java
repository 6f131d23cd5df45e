// Stand-in for Amazon's Appstore SDK test client (App Tester; it cannot run here). install() puts the Robolectric
// device in the Appstore SDK's sandbox mode, as a developer does on a real device; the host hands it each request
// the real SDK starts for com.amazon.sdktestclient/.command.CommandBroker, and it answers with the NOTIFY broadcast
// the SDK reads. It sells the catalog it is given to one user and answers unpaid: a purchase FAILS unless pay(sku).
package com.amazon.sdktestclient;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppstoreTestClient
{
	public static final String PACKAGE = "com.amazon.sdktestclient";
	private static final String IAP = "com.amazon.testclient.iap.";

	/** One item of the store's catalog: type CONSUMABLE, ENTITLED or SUBSCRIPTION; price in currency. */
	public static final class Item
	{
		final String sku, itemType, price, currency, title;

		public Item(String sku, String itemType, String price, String currency, String title)
		{
			this.sku = sku;
			this.itemType = itemType;
			this.price = price;
			this.currency = currency;
			this.title = title;
		}
	}

	private final Map<String, Item> mCatalog = new LinkedHashMap<String, Item>();
	private final Set<String> mPaid = new HashSet<String>();
	/** The user's receipts: receipt id -> receipt. */
	private final Map<String, JSONObject> mReceipts = new LinkedHashMap<String, JSONObject>();
	private final String mUserId = "amzn1.account." + UUID.randomUUID();

	public static AppstoreTestClient install(Item... catalog)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");

		AppstoreTestClient client = new AppstoreTestClient();
		for (Item item : catalog)
			client.mCatalog.put(item.sku, item);
		return client;
	}

	/** The user pays for sku when buying it (unpaid otherwise). */
	public synchronized void pay(String sku)
	{
		mPaid.add(sku);
	}

	/** Answers one request the SDK started; false when it is not for the test client. */
	public synchronized boolean answer(Intent request) throws JSONException
	{
		if (request.getComponent() == null || !PACKAGE.equals(request.getComponent().getPackageName()))
			return false;

		String inputKey = request.getExtras().keySet().iterator().next();
		JSONObject input = new JSONObject(request.getStringExtra(inputKey));
		String type = request.getAction().substring(IAP.length());
		JSONObject output = new JSONObject().put("requestId", input.getString("requestId"));

		if (type.equals("appUserId"))
		{
			output.put("status", "SUCCESSFUL").put("userId", mUserId).put("marketplace", marketplace());
		}
		else if (type.equals("itemData"))
		{
			JSONArray skus = input.getJSONArray("skus");
			JSONArray unavailable = new JSONArray();
			JSONObject items = new JSONObject();
			for (int i = 0; i < skus.length(); i++)
			{
				Item item = mCatalog.get(skus.getString(i));
				if (item == null)
					unavailable.put(skus.getString(i));
				else
					items.put(item.sku, new JSONObject().put("itemType", item.itemType)
						.put("priceJson", new JSONObject().put("currency", item.currency).put("value", item.price))
						.put("title", item.title).put("description", item.title).put("smallIconUrl", ""));
			}
			output.put("status", "SUCCESSFUL").put("unavailableSkus", unavailable).put("items", items);
		}
		else if (type.equals("purchase"))
		{
			output.put("userId", mUserId).put("marketplace", marketplace());
			Item item = mCatalog.get(input.getString("sku"));
			if (item == null)
				output.put("purchaseStatus", "INVALID_SKU");
			else if (!item.itemType.equals("CONSUMABLE") && owns(item.sku))
				output.put("purchaseStatus", "ALREADY_ENTITLED");
			else if (!mPaid.contains(item.sku))
				output.put("purchaseStatus", "FAILED");
			else
			{
				JSONObject receipt = new JSONObject().put("receiptId", "receipt." + UUID.randomUUID()).put("sku", item.sku)
					.put("itemType", item.itemType)
					.put("purchaseDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date()));
				mReceipts.put(receipt.getString("receiptId"), receipt);
				output.put("purchaseStatus", "SUCCESSFUL").put("receipt", receipt);
			}
		}
		else if (type.equals("purchaseUpdates"))
		{
			output.put("status", "SUCCESSFUL").put("isMore", false).put("userId", mUserId).put("marketplace", marketplace())
				.put("receipts", new JSONArray(mReceipts.values())).put("offset", input.optString("offset"));
		}
		else if (type.equals("purchaseFulfilled"))
		{
			JSONObject receipt = mReceipts.get(input.getString("receiptId"));
			if (receipt != null && receipt.getString("itemType").equals("CONSUMABLE")
				&& input.getString("fulfillmentResult").equals("FULFILLED"))
				mReceipts.remove(input.getString("receiptId"));
			return true;
		}

		Application app = RuntimeEnvironment.getApplication();
		Intent notify = new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(app.getPackageName())
			.putExtra("responseType", request.getAction())
			.putExtra(inputKey.replace("Input", "Output"), output.toString());
		if (type.equals("appUserId"))
			notify.putExtra(inputKey, input.toString());
		app.sendBroadcast(notify);
		return true;
	}

	private boolean owns(String sku) throws JSONException
	{
		for (JSONObject receipt : mReceipts.values())
			if (receipt.getString("sku").equals(sku))
				return true;
		return false;
	}

	private static String marketplace()
	{
		return RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getCountry();
	}
}
