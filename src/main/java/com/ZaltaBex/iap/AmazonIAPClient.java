/*
 * Adapts Amazon's PurchasingService to the IIAPClient interface. Each outgoing call (user data,
 * product data, purchase updates, purchase) returns a RequestId, which is stored in
 * m_pendingRequests together with the caller's listener. The matching PurchasingListener callback
 * removes that entry and reports to the listener. Start should finish first, because its user-data
 * response supplies the marketplace currency code that catalog items carry. Catalog and
 * purchase-update responses are built on a worker thread, and their results are posted back
 * through a Handler bound to the thread that delivered the response.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIAPClient implements IIAPClient, PurchasingListener
{
	/**
	 * Amazon user id, filled in by a successful user-data response; it stays null until then.
	 */
	private String m_currentUserId = null;
	/**
	 * ISO currency code derived from the user's marketplace and copied into every catalog item; it
	 * stays empty until Start succeeds.
	 */
	private String m_marketCurrencyCode = "";
	/**
	 * Set by Start and not cleared in this class, so OnResume issues the user-data request only
	 * the first time.
	 */
	private boolean m_starting = false;
	private SharedPreferences m_savePrefs;
	
	
	private static final String TAG = "AmazonIAP";

	private Activity m_activity;
	/**
	 * Key is the id returned by each PurchasingService call; the response callback removes its
	 * entry, so each listener is used for one response.
	 */
	private Map<RequestId, IAmazonRequest> m_pendingRequests;

	public AmazonIAPClient(Activity activity)
	{
		m_activity = activity;
		m_pendingRequests = new HashMap<RequestId, IAmazonRequest>();
		// Registration has to come before any request, since every response is routed to this
		// object's callbacks.
		PurchasingService.registerListener(m_activity, this);
	}

	public void Start(StartListener listener)
	{
		m_starting = true;
		RequestId requestId = PurchasingService.getUserData();
		// The response callback looks up this listener by the same request id.
		m_pendingRequests.put(requestId, new AmazonRequest<StartListener>(listener));
	}

	public void Stop()
	{
	}

	public void OnResume(StartListener listener)
	{
		if (!m_starting)
		{
			Start(listener);
		}
		else
		{
			// -1 lies outside the status ordinals (which start at 0), so the caller can tell
			// "already started" apart from a real start result.
			listener.onStartFinished(-1);
		}
	}

	public void OnPause()
	{
	}

	public String GetStoreId()
	{
		return "AMAZON";
	}

	public void GetPendingPurchases(final PendingPurchasesListener listener)
	{
		// The request is sent and the map is updated on the UI thread.
		m_activity.runOnUiThread(new Runnable() {
			public void run ()
			{
				// false asks only for updates since the last sync point, not the whole purchase
				// history.
				RequestId pendingPurchasesRequestId = PurchasingService.getPurchaseUpdates(false);
				m_pendingRequests.put(pendingPurchasesRequestId, new AmazonRequest<PendingPurchasesListener>(listener));
			}
			});
	}

	public void GetCatalog(String[] skus, final CatalogListener listener)
	{
		if (skus.length > 0)
		{
			// Duplicate skus collapse here, so each product is requested once.
			final Set<String> skuSet = new HashSet<String>();
			Collections.addAll(skuSet, skus);

			m_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					RequestId productDataRequestId = PurchasingService.getProductData(skuSet);
					m_pendingRequests.put(productDataRequestId, new AmazonRequest<CatalogListener>(listener));
				}
			});
		}
		else
		{
			// If we don't have any skus, we can just return early.
			listener.onCatalogList(1, "");
		}
	}

	public void InitiatePurchase(final String sku, PurchaseType type, String developerPayload, final PurchaseListener listener)
	{
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				RequestId requestId = PurchasingService.purchase(sku);
				m_pendingRequests.put(requestId, new AmazonRequest<PurchaseListener>(listener));
			}
		});
	}

	public void FulfillPurchase(final String token, final FulfillmentListener listener) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "FulfillPurchase " + token);

				// Let Amazon know the developer Filled the purchase so it knows not to
				// send it back down to us.
				PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);

				// Report success right away
				if (null != listener) {
					listener.onOrderFilled(InAppPurchasing.SUCCESS);
				}
			}
		});
	}
	
	/**
	 * Uses the marketplace as a locale country to find its currency, e.g. marketplace "DE" gives
	 * Locale en_DE and currency "EUR". Currency.getInstance throws IllegalArgumentException if the
	 * country has no currency.
	 */
	private String getCurrencyCode(String marketplace) {
		Currency c = Currency.getInstance(new Locale("en", marketplace));
		return c.getCurrencyCode();
	}
	
    @Override
    public void onUserDataResponse(UserDataResponse response)
    {
        final RequestId requestId = response.getRequestId();
        // Removing the entry both fetches the listener and drops it, so a second response with the
        // same id finds nothing.
        final StartListener listener = AmazonRequest.<StartListener>getListener(m_pendingRequests.remove(requestId));

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        // the status ordinal is reported as the result code
        final int result = status.ordinal();

        switch (status) {
            case SUCCESSFUL:
                // Both values are stored before the listener runs, so a catalog requested from
                // onStartFinished already gets the currency code.
                m_currentUserId = response.getUserData().getUserId();
				m_marketCurrencyCode = getCurrencyCode(response.getUserData().getMarketplace());
                break;

            case FAILED:
            case NOT_SUPPORTED:
            default:
                Log.d(TAG, "onUserDataResponse failed: status code = " + status);
                break;
        }

        // The listener is called for every status; on failure only the status ordinal tells the
        // caller what happened.
        if (null != listener) {
            listener.onStartFinished(result);
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        final RequestId requestId = response.getRequestId();
        final CatalogListener listener = AmazonRequest.<CatalogListener>getListener(m_pendingRequests.remove(requestId));

        // Created on the thread delivering this callback, so the later post runs onCatalogList
        // back on that thread.
        final Handler handler = new Handler();

        // Building the item list and serializing it to JSON happen off the callback thread.
        Thread catalogThread = new Thread(new Runnable()
        {
			public void run()
			{
				final ArrayList<CatalogItem>  jsonResponseList = new ArrayList<CatalogItem>();
				final ProductDataResponse.RequestStatus status = response.getRequestStatus();
				// the status ordinal is reported as the result code
				final int result = status.ordinal();

				// Unavailable skus are logged only; they never appear in the list sent to the
				// listener.
				final Set<String> unavailableSkus = response.getUnavailableSkus();
                for (String sku : unavailableSkus)
				{
                    Log.d(TAG, "Invalid Product: :" + sku);
				}

				switch (status) {
				case SUCCESSFUL:
                    final Map <String, Product> products = response.getProductData();
                    for (final Product product : products.values()) {
                        String sku =  product.getSku();
                        String price = product.getPrice();
                        // Currency comes from the user's marketplace, not from the product, so
                        // every item in one catalog shares it.
                        String currencyCode = m_marketCurrencyCode;
                        String productType = product.getProductType().toString();
                        CatalogItem catalogItem = new CatalogItem(sku, price, currencyCode, productType);
						jsonResponseList.add(catalogItem);
					}
					break;
							
				case FAILED:
                case NOT_SUPPORTED:
                default:
                    Log.d(TAG, "onProductDataResponse failed: status code = " + status);
					break;
				}
				
				if(null != listener)
				{
					// Only @Expose fields are written, giving objects with sku, price,
					// currencyCode and type. On a failed status the list is empty and the listener
					// gets "[]" with the status ordinal.
					final String jsonResponseString = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(jsonResponseList);
					
					handler.post(new Runnable()
					{
						public void run()
						{
							listener.onCatalogList(result, jsonResponseString);
						}
					});
				}	
			}
		});

        // call the Thread
        catalogThread.start();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        final RequestId requestId = response.getRequestId();
        final PendingPurchasesListener listener = AmazonRequest.<PendingPurchasesListener>getListener(m_pendingRequests.remove(requestId));

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		final UserData amazonUserData = response.getUserData();
		final List<Receipt> pendingReceipts = response.getReceipts();
                
		Log.d(TAG, "Purchase Update Response for User = " + amazonUserData.getUserId());

		// Bound to the callback thread; the worker thread below posts listener calls through it.
		final Handler handler = new Handler();
				
		Thread purchaseUpdateThread = new Thread(new Runnable()
		{
			public void run()
			{
				switch (status)
				{
				// One posted onPurchased per receipt, each reporting SUCCESS with the receipt's
				// JSON and the user id.
				case SUCCESSFUL:
				{
					// success: you can unlock the content for the customer
					for (final Receipt receipt : pendingReceipts)
					{
						if(null != listener)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									JSONObject json = receipt != null ? receipt.toJSON() : null;
									if (null != json)
									{
									    try {
									        // Adds the cancel flag to the receipt JSON, so the
									        // listener can tell revoked purchases from active
									        // ones.
									        json.put("isCanceled", receipt.isCanceled());
									    } catch (JSONException e) {
									        Log.e(TAG, "failed to add isCanceled");
									    }
									}
									
									listener.onPurchased(InAppPurchasing.SUCCESS, receipt.getSku(), json.toString(), amazonUserData.getUserId());
								}
							});
						}				
					}
					break;
				}
				case FAILED:
				case NOT_SUPPORTED:
				default:
                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
					break;
				}
                        
				// onFinished is posted after every receipt post of the last page, and the Handler
				// runs posts in order, so it arrives after all of that page's receipts.
				if(null != listener && !response.hasMore())
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							listener.onFinished();
						}
					});
					
				}
			}
		});

		// call the Thread
		purchaseUpdateThread.start();
                
	    // When Amazon has more pages, a new request is sent with the same listener, so receipts
	    // from every page reach it and onFinished fires only once, after the final page.
	    if(response.hasMore())
	    {
	        GetPendingPurchases(listener);
	    }            
    }

	@Override
	public void onPurchaseResponse(PurchaseResponse response) 
	{
		Log.d(TAG, "onPurchaseResponse...");
		
		final RequestId requestId = response.getRequestId();
		// The listener is removed from the pending map before any checks, so this purchase request
		// is done whatever the status.
		final PurchaseListener listener = AmazonRequest.<PurchaseListener>getListener(m_pendingRequests.remove(requestId));
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		final UserData amazonUserData = response.getUserData();
		Log.d(TAG, "Purchase Response for User = " + amazonUserData.getUserId());
		final Receipt receipt = response.getReceipt();
			
		final int result;
		
		if (null != listener) 
		{
		    // Even when the status is SUCCESSFUL, a canceled receipt is reported as
		    // USER_CANCELLED.
		    if(status == PurchaseResponse.RequestStatus.SUCCESSFUL)
		    {
		        // if success, fill purchase
		        if (!receipt.isCanceled())
		        {
		        	Log.d(TAG, "onPurchaseResponse Success");
		            result = InAppPurchasing.SUCCESS;
		        }
		        else
		        {
		        	Log.d(TAG, "onPurchaseResponse Cancelled");
		        	result = InAppPurchasing.USER_CANCELLED;
		        }
		    }
		    else
		    {
		        // Maps the Amazon status to the shared result codes; any status not listed becomes
		        // UNKNOWN_ERROR.
		        result = 
		            status == PurchaseResponse.RequestStatus.INVALID_SKU           ? InAppPurchasing.UNAVAILABLE :
		            status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED     ? InAppPurchasing.ALREADY_PURCHASED :
		            status == PurchaseResponse.RequestStatus.NOT_SUPPORTED         ? InAppPurchasing.NOT_SUPPORTED :
		            status == PurchaseResponse.RequestStatus.FAILED                ? InAppPurchasing.FAILED :
		                                                                             InAppPurchasing.UNKNOWN_ERROR;  
		    	
		    	Log.d(TAG, "onPurchaseResponse Error - " + Integer.toString(result));
		    }
		    
		    // Failed purchases may carry no receipt; then the sku and the JSON are both sent as
		    // "".
		    final JSONObject json = receipt != null ? receipt.toJSON() : null;
		    final String skuFinal = receipt != null ? receipt.getSku() : "";
		    
		    if (null != json)
		    {
			    try 
			    {
			        json.put("isCanceled", receipt.isCanceled());
			    } 
			    catch (JSONException e) 
			    {
			        Log.e(TAG, "failed to add isCanceled");
			    }
			}
		    
		    final String jsonFinal = json != null ? json.toString() : "";
		    
		    // Called exactly once per purchase response, with the mapped result and the Amazon
		    // user id.
		    listener.onPurchased(result, skuFinal, jsonFinal, amazonUserData.getUserId());
		}
		else
		{
			// Without a listener the purchase outcome is only logged.
			Log.e(TAG, "fListener is INVALID");
		}
	}
}
