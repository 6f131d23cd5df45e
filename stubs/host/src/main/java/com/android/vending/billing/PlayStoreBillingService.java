// Stand-in for the Play Store's in-app billing service and its purchase screen (the Play Store cannot run here).
// install() puts it on the Robolectric device for com.android.vending.billing.InAppBillingService.BIND. It sells
// the catalog it is given and answers unpaid: a purchase screen ends cancelled unless pay(sku) was called.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PLAY_STORE = "com.android.vending";

	private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
		ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** One product of the store's catalog. */
	public static final class Product
	{
		final String sku, type, price, currencyCode, title;

		public Product(String sku, String type, String price, String currencyCode, String title)
		{
			this.sku = sku;
			this.type = type;
			this.price = price;
			this.currencyCode = currencyCode;
			this.title = title;
		}
	}

	private final Map<String, Product> mCatalog = new LinkedHashMap<String, Product>();
	private final Set<String> mPaid = new HashSet<String>();
	/** Owned purchases: purchase token -> purchase data JSON. */
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	/** The purchase screen last opened: sku, package and developer payload. */
	private String[] mScreen;

	public static PlayStoreBillingService install(Product... catalog)
	{
		PlayStoreBillingService service = new PlayStoreBillingService();
		for (Product product : catalog)
			service.mCatalog.put(product.sku, product);

		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(BIND).setPackage(PLAY_STORE);
		ComponentName component = new ComponentName(PLAY_STORE, PlayStoreBillingService.class.getName());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PLAY_STORE;
		info.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
		return service;
	}

	/** The buyer pays for sku on the purchase screen (unpaid otherwise). */
	public synchronized void pay(String sku)
	{
		mPaid.add(sku);
	}

	/**
	 * The type argument is ignored here, so every catalog product asked for is listed. The Play
	 * Store returns only products of the requested type ("inapp" or "subs").
	 */
	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || skus.size() > 20)
		{
			result.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus)
		{
			Product product = mCatalog.get(sku);
			if (product != null)
				details.add(json("productId", sku, "type", product.type, "price", product.price,
					"price_currency_code", product.currencyCode, "title", product.title).toString());
		}
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		if (!mCatalog.containsKey(sku))
		{
			result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return result;
		}
		if (findOwned(sku) != null)
		{
			result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return result;
		}
		mScreen = new String[] { sku, packageName, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
			.setClassName(PLAY_STORE, "com.android.vending.billing.PurchaseActivity").putExtra("sku", sku);
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * The purchase screen that activity started closes: its answer goes back to the activity under the request
	 * code it was started with, as the host does.
	 */
	public void closePurchaseScreen(Activity activity)
	{
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this)
		{
			String sku = mScreen[0];
			if (mPaid.contains(sku))
			{
				String token = "token." + UUID.randomUUID();
				String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", mScreen[1],
					"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
					"developerPayload", mScreen[2], "purchaseToken", token).toString();
				mOwned.put(token, data);
				answer.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", sign(data));
				resultCode = Activity.RESULT_OK;
			}
			else
			{
				answer.putExtra("RESPONSE_CODE", USER_CANCELED);
			}
		}
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
	}

	/**
	 * The Play Store lists only purchases of the requested type and can page them with a
	 * continuation token. This stub ignores type, packageName and continuationToken and returns
	 * every owned purchase in one bundle.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String purchase : mOwned.values())
		{
			skus.add(field(purchase, "productId"));
			data.add(purchase);
			signatures.add(sign(purchase));
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (mOwned.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
	}

	private String findOwned(String sku)
	{
		for (String purchase : mOwned.values())
			if (sku.equals(field(purchase, "productId")))
				return purchase;
		return null;
	}

	/** The store's signature of purchase data (a stand-in: no real key). */
	private static String sign(String data)
	{
		// The Play Store returns a Base64 RSA signature made with the developer's key; this hex
		// hash of the data is not such a signature, so a check against the app's public key fails.
		return Integer.toHexString(data.hashCode());
	}

	private static String field(String json, String name)
	{
		try
		{
			return new JSONObject(json).getString(name);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject json(Object... keysAndValues)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (int i = 0; i < keysAndValues.length; i += 2)
				json.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return json;
	}
}
