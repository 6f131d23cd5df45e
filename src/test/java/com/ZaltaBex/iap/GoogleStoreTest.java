/*
 * Tests purchasing through the Play Store billing path. Setup marks the package as installed by
 * the Play Store and launches the game. start(n) then installs the billing service with n
 * products, cats.0 to cats.(n-1), starts InAppPurchasing and clears its start answer. Purchases go
 * through buy(), which closes the purchase screen when no answer came at once. Every listener call
 * is read from the shared calls list as text.
 */
package com.ZaltaBex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.ZaltaBex.Host;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.android.vending.billing.PlayStoreBillingService;
import com.android.vending.billing.PlayStoreBillingService.Product;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest
{
	final List<String> calls = new Vector<String>();
	InAppPurchasing iap;
	/**
	 * The installed billing service. Tests keep it to pay, to close purchase screens and to query
	 * purchases directly.
	 */
	PlayStoreBillingService store;

	@Before
	public void playStoreInstall() throws Exception
	{
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(Host.PACKAGE, "com.android.vending");
		Host.launch();
		iap = InAppPurchasing.Instance();
	}

	@After
	public void stop()
	{
		iap.Stop();
	}

	void start(int skus) throws Exception
	{
		// Example: start(2) installs cats.0 and cats.1, each priced $0.99 in USD with type inapp.
		Product[] catalog = new Product[skus];
		for (int i = 0; i < skus; i++)
			catalog[i] = new Product("cats." + i, "inapp", "$0.99", "USD", "Cat " + i);
		store = PlayStoreBillingService.install(catalog);
		iap.Start(Host.listener(StartListener.class, calls));
		Host.await(() -> calls.size() == 1);
		// Clearing drops the onStartFinished line, so each test counts only its own calls.
		calls.clear();
	}

	/** Buys sku as the game does; the purchase screen, if one opens, closes and its answer reaches the listener. */
	String buy(String sku) throws Exception
	{
		iap.InitiatePurchase(sku, "Consumable", "payload." + sku, Host.listener(PurchaseListener.class, calls));
		// An empty list means InitiatePurchase did not answer synchronously. Closing the purchase
		// screen through the activity that InAppPurchasing holds delivers the answer, and that
		// activity is read by reflection.
		if (calls.isEmpty())
		{
			Field activity = InAppPurchasing.class.getDeclaredField("mActivity");
			activity.setAccessible(true);
			store.closePurchaseScreen((ZaltaBexActivity)activity.get(iap));
		}
		// remove(0) expects exactly one answer to be present by now.
		return calls.remove(0);
	}

	@Test
	public void startBindsTheBillingServiceAndStopUnbinds() throws Exception
	{
		// With no billing service installed, Start and OnResume both answer UNAVAILABLE at once,
		// without any waiting.
		iap.Start(Host.listener(StartListener.class, calls));
		iap.OnResume(Host.listener(StartListener.class, calls));
		assertEquals("[onStartFinished(" + InAppPurchasing.UNAVAILABLE + "), onStartFinished(" + InAppPurchasing.UNAVAILABLE + ")]", calls.toString());
		iap.Stop();
		// Stop with nothing bound leaves the list of unbound service connections empty.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
		calls.clear();

		start(1);
		assertEquals("GOOGLE", iap.GetStoreId());
		iap.Stop();
		// Stop resets the store ID to None. OnResume then starts again asynchronously and answers
		// 0 once billing is available again.
		assertEquals("None", iap.GetStoreId());
		iap.OnResume(Host.listener(StartListener.class, calls));
		Host.await(() -> calls.size() == 1);
		assertEquals("[onStartFinished(0)]", calls.toString());
	}

	@Test
	public void catalogListsTheKnownSkusAskedInBatches() throws Exception
	{
		// The test asks for 25 SKUs against 22 products. The answer lists exactly the 22 known
		// ones, from cats.0 to cats.21 in order, and the three unknown SKUs are dropped.
		start(22);
		String[] skus = new String[25];
		for (int i = 0; i < skus.length; i++)
			skus[i] = "cats." + i;
		iap.GetCatalog(skus, Host.listener(CatalogListener.class, calls));
		Host.await(() -> calls.size() == 1);
		String answer = calls.get(0);
		assertTrue(answer, answer.startsWith("onCatalogList(0, [{\"sku\":\"cats.0\",\"price\":\"$0.99\",\"currencyCode\":\"USD\",\"type\":\"inapp\"},"));
		assertTrue(answer, answer.endsWith("{\"sku\":\"cats.21\",\"price\":\"$0.99\",\"currencyCode\":\"USD\",\"type\":\"inapp\"}])"));
		assertEquals(22, answer.split("\"sku\"").length - 1);
	}

	@Test
	public void purchaseEndsAsThePurchaseScreenAnswers() throws Exception
	{
		start(2);
		// Closing the screen before paying answers USER_CANCELLED, with the other three fields
		// empty.
		assertEquals("onPurchased(" + InAppPurchasing.USER_CANCELLED + ", , , )", buy("cats.0"));
		store.pay("cats.0");
		String bought = buy("cats.0");
		// The purchase JSON carries the payload passed to InitiatePurchase, "payload.cats.0". The
		// last field is a run of word characters.
		assertTrue(bought, bought.matches("onPurchased\\(0, cats.0, \\{.*\"productId\":\"cats.0\".*\"developerPayload\":\"payload.cats.0\".*\\}, \\w+\\)"));
		// A second purchase of the owned, unconsumed item answers ALREADY_PURCHASED. cats.9 is not
		// among the two products, so it answers UNAVAILABLE.
		assertEquals("onPurchased(" + InAppPurchasing.ALREADY_PURCHASED + ", , , )", buy("cats.0"));
		assertEquals("onPurchased(" + InAppPurchasing.UNAVAILABLE + ", , , )", buy("cats.9"));
	}

	@Test
	public void fulfilledPurchaseIsConsumed() throws Exception
	{
		start(1);
		store.pay("cats.0");
		buy("cats.0");
		// The purchase token is read straight from the billing service's own purchase list, not
		// from the listener answer.
		String token = store.getPurchases(3, Host.PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)
			.replaceAll(".*\"purchaseToken\":\"([^\"]+)\".*", "$1");
		iap.FulfillPurchase(token, Host.listener(FulfillmentListener.class, calls));
		// An unknown token gets a non-zero code and the real one gets 0. contains is used because
		// the two answers may arrive in either order.
		iap.FulfillPurchase("unknown", Host.listener(FulfillmentListener.class, calls));
		Host.await(() -> calls.size() == 2);
		assertTrue(calls.contains("onOrderFilled(0)") && calls.contains("onOrderFilled(8)"));
		// Fulfilling consumed the purchase, so the store lists nothing owned afterwards.
		assertTrue(store.getPurchases(3, Host.PACKAGE, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void pendingPurchasesReportEachOwnedItemThenFinish() throws Exception
	{
		start(2);
		store.pay("cats.0");
		store.pay("cats.1");
		String first = buy("cats.0"), second = buy("cats.1");
		iap.GetPendingPurchases(Host.listener(PendingPurchasesListener.class, calls));
		Host.await(() -> calls.size() == 3);
		// The pending report repeats both earlier purchase lines in order, then onFinished().
		assertEquals("[" + first + ", " + second + ", onFinished()]", calls.toString());
	}
}
