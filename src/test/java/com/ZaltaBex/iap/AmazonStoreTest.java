/*
 * Tests purchasing through the Amazon Appstore path. Before each test, the package is marked as
 * installed by the Amazon installer, the game is launched, the Appstore test client is installed
 * with one consumable and one entitled item, and InAppPurchasing is started. Listener proxies
 * record each callback as text in the shared calls list. answer() runs the host's looper and
 * service loop until the expected count of calls arrives, and the tests compare those strings.
 */
package com.ZaltaBex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ZaltaBex.Host;
import com.amazon.sdktestclient.AppstoreTestClient;
import com.amazon.sdktestclient.AppstoreTestClient.Item;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest
{
	/**
	 * Holds every listener call as text. It is shared by every listener in a test, and Vector's
	 * methods are synchronized.
	 */
	final List<String> calls = new Vector<String>();
	InAppPurchasing iap;

	@Before
	public void amazonAppstoreInstall() throws Exception
	{
		// These tests rely on this installer to make InAppPurchasing report AMAZON as its store.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(Host.PACKAGE, "com.amazon.venezia");
		Host.launch();
		// Set after launch because launch resets Host.appstore to null. From here on,
		// runStartedServices passes Appstore requests to this client.
		Host.appstore = AppstoreTestClient.install(new Item("cats.food", "CONSUMABLE", "0.99", "USD", "Cat food"),
			new Item("cats.house", "ENTITLED", "4.99", "USD", "Cat house"));
		iap = InAppPurchasing.Instance();
		iap.Start(Host.listener(StartListener.class, calls));
		// Start answers once, so the store is ready before each test body. Its onStartFinished
		// line stays in calls for the first test to check.
		Host.await(() -> calls.size() == 1);
	}

	@After
	public void stop()
	{
		iap.Stop();
	}

	/**
	 * Waits until calls holds count entries, then removes the last one, so a later wait for the
	 * same count sees only new calls. Example: with calls empty, answer(1) waits for one call,
	 * returns it and leaves calls empty again.
	 */
	String answer(int count) throws Exception
	{
		Host.await(() -> calls.size() == count);
		return calls.remove(count - 1);
	}

	String buy(String sku) throws Exception
	{
		// The purchase listener writes into the same calls list, so buy expects calls to be empty
		// on entry and returns the single onPurchased line.
		iap.InitiatePurchase(sku, "Consumable", "payload", Host.listener(PurchaseListener.class, calls));
		return answer(1);
	}

	@Test
	public void startGetsTheUserFromTheAppstore()
	{
		assertEquals("[onStartFinished(0)]", calls.toString());
		assertEquals("AMAZON", iap.GetStoreId());
	}

	@Test
	public void catalogListsTheKnownSkusInTheMarketplaceCurrency() throws Exception
	{
		calls.clear();
		iap.GetCatalog(new String[] { "cats.food", "cats.house", "cats.none" }, Host.listener(CatalogListener.class, calls));
		String catalog = answer(1);
		// The three SKUs asked yield two entries, because cats.none is left out. The Appstore's
		// "0.99" comes back as "$0.99".
		assertTrue(catalog, catalog.startsWith("onCatalogList(0, [{"));
		assertTrue(catalog, catalog.contains("{\"sku\":\"cats.food\",\"price\":\"$0.99\",\"currencyCode\":\"USD\",\"type\":\"CONSUMABLE\"}"));
		assertTrue(catalog, catalog.contains("{\"sku\":\"cats.house\",\"price\":\"$4.99\",\"currencyCode\":\"USD\",\"type\":\"ENTITLED\"}"));
		// Splitting on "sku" gives one more piece than there are matches, hence the minus one:
		// exactly two SKU objects.
		assertEquals(2, catalog.split("\"sku\"").length - 1);

		iap.GetCatalog(new String[0], Host.listener(CatalogListener.class, calls));
		// An empty SKU array answers code 1 with an empty payload rather than an empty JSON list.
		assertEquals("onCatalogList(1, )", answer(1));
	}

	@Test
	public void purchaseEndsAsTheAppstoreAnswers() throws Exception
	{
		calls.clear();
		// Even an unpaid purchase reports the Appstore user as its last argument. The regex keeps
		// the text after the final space, and the replace drops the closing parenthesis.
		String user = buy("cats.food").replaceAll(".* ", "").replace(")", "");
		assertTrue(user.startsWith("amzn1.account."));
		// Paying for the SKU first lets the next purchase of it succeed with a receipt JSON.
		Host.appstore.pay("cats.food");
		String bought = buy("cats.food");
		assertTrue(bought, bought.matches("onPurchased\\(0, cats.food, \\{.*\"sku\":\"cats.food\".*\\}, " + user + "\\)"));
		assertTrue(bought, bought.contains("\"isCanceled\":false"));

		// The entitled item first fails while unpaid, then succeeds once paid, then answers
		// ALREADY_PURCHASED while owned. An unknown SKU answers UNAVAILABLE.
		assertEquals("onPurchased(" + InAppPurchasing.FAILED + ", , , " + user + ")", buy("cats.house"));
		Host.appstore.pay("cats.house");
		buy("cats.house");
		assertEquals("onPurchased(" + InAppPurchasing.ALREADY_PURCHASED + ", , , " + user + ")", buy("cats.house"));
		assertEquals("onPurchased(" + InAppPurchasing.UNAVAILABLE + ", , , " + user + ")", buy("cats.none"));
	}

	@Test
	public void fulfilledConsumableIsNoLongerReported() throws Exception
	{
		calls.clear();
		Host.appstore.pay("cats.food");
		// Pulls the receiptId out of the purchase JSON with a regex and hands it to
		// FulfillPurchase.
		String receiptId = buy("cats.food").replaceAll(".*\"receiptId\":\"([^\"]+)\".*", "$1");
		iap.FulfillPurchase(receiptId, Host.listener(FulfillmentListener.class, calls));
		assertEquals("onOrderFilled(0)", answer(1));
		iap.GetPendingPurchases(Host.listener(PendingPurchasesListener.class, calls));
		// After fulfilment the pending list holds only the closing onFinished(), so the consumed
		// receipt is not reported again.
		assertEquals("onFinished()", answer(1));
	}

	@Test
	public void pendingPurchasesReportEachOwnedReceiptThenFinish() throws Exception
	{
		calls.clear();
		Host.appstore.pay("cats.food");
		Host.appstore.pay("cats.house");
		// Both buys happen in this order. The pending report must repeat each purchase line in the
		// same order and end with onFinished().
		String food = buy("cats.food"), house = buy("cats.house");
		iap.GetPendingPurchases(Host.listener(PendingPurchasesListener.class, calls));
		Host.await(() -> calls.size() == 3);
		assertEquals("[" + food + ", " + house + ", onFinished()]", calls.toString());
	}
}
