/*
 * Binds to the Google Play in-app billing service and turns its Bundle-based calls into callbacks
 * on the listeners passed in by InAppPurchasing. Start binds the service, and onServiceConnected
 * stores the stub in mService. The pending-purchase, catalog, buy and consume calls all go through
 * that stub, so they need a finished Start; before that, the null mService is caught and treated
 * as REMOTE_EXCEPTION. Pending purchases, catalog lookup and consumption run on new background
 * threads. InitiatePurchase calls the service on the caller's thread and launches the buy flow,
 * whose result returns through handleResult using the request code stored in m_pendingPurchases.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ZaltaBex.player.ActivityResultListener;
import com.ZaltaBex.player.ZaltaBexActivity;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the store client and as the activity-result listener that ZaltaBexActivity calls
 * for each purchase request code registered with it.
 */
public class GoogleIAPClient implements IIAPClient, ActivityResultListener
{
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";

    /**
     * Gates logDebug only; logError and logWarn always write to the log.
     */
    boolean mDebugLog = true;
    private static final String TAG = "GoogleIAP";
    /**
     * Static counter shared by every instance, starting at 1 and incremented for each buy flow
     * about to launch, so each flow gets its own request code for routing its activity result.
     */
    private static int msPurchaseRequestCode = 1;

    /**
     * Billing stub; null until onServiceConnected, and null again after a disconnect or Stop.
     */
    IInAppBillingService mService;
    /**
     * Maps each open buy flow's request code to the listener that handleResult will notify;
     * wrapped so single put and remove calls are serialized.
     */
    Map<Integer, PurchaseListener> m_pendingPurchases;
    /**
     * Non-null from the start of Start until a bind failure or Stop; OnResume treats a non-null
     * value as already started, even after onServiceDisconnected has cleared mService.
     */
    ServiceConnection mServiceConn;

    private ZaltaBexActivity mActivity;
    /**
     * True while a bind is in flight, so OnResume does not begin a second bind.
     */
    private boolean mStarting = false;

    public GoogleIAPClient(Activity activity)
    {
        // Only a ZaltaBexActivity is kept, because purchase results are routed through its
        // AddActivityListener; any other activity leaves mActivity null, and Start then fails
        // inside its try block and reports UNAVAILABLE.
        if(activity instanceof ZaltaBexActivity)
            mActivity = (ZaltaBexActivity) activity;
        else
            logError("Wrong Activity to start client");

        m_pendingPurchases = Collections.synchronizedMap(new HashMap<Integer, PurchaseListener>());
    }

    /**
     * Reports UNAVAILABLE to fListener right away when the billing service cannot be found, bound
     * or queried; otherwise SUCCESS comes later from onServiceConnected once the binding
     * completes.
     */
    public void Start(final StartListener fListener)
    {
        mStarting = true;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn is kept so Stop can still unbind; calls made in the meantime see a
                // null mService.
                mService = null;
                mStarting = false;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                mStarting = false;

                if(fListener != null)
                    fListener.onStartFinished(InAppPurchasing.SUCCESS);
            }
        };

        try
        {
            // Setting the package makes the service intent explicit and limits resolution to the
            // Play Store package.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);

            // An empty query result means no installed package exports this billing service, for
            // example on a device without the Play Store.
            if(!intentServices.isEmpty())
            {
                // A true return only means the bind was accepted; the listener is then called
                // later from onServiceConnected.
                if(!mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
                {
                    logError("Failed to bind InAppBilling Service");
                    mStarting = false;
                    mServiceConn = null;
                    if(fListener != null)
                        fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
                }
            }
            else
            {
                logError("InAppBilling Service NOT available from Intent");
                mStarting = false;
                mServiceConn = null;
                if(fListener != null)
                    fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
            }
        }
        catch(Exception e)
        {
            logError("Exception on Start: " + e.getMessage());
            mStarting = false;
            mServiceConn = null;
            if(fListener != null)
                fListener.onStartFinished(InAppPurchasing.UNAVAILABLE);
        }
    }

    /**
     * Unbinding needs the same ServiceConnection that was passed to bindService; clearing it
     * afterwards lets a later OnResume or Start bind again.
     */
    public void Stop()
    {
        if(mServiceConn != null) {
            mActivity.unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }
    }

    public void OnPause()
    {

    }

    /**
     * Binds only when no binding exists and none is in progress; otherwise it reports SUCCESS at
     * once, so SUCCESS here does not guarantee that mService is already connected.
     */
    public void OnResume(final StartListener fListener)
    {
        if(!mStarting) {
            if(mServiceConn == null) {
                Start(fListener);
            } else {
                fListener.onStartFinished(InAppPurchasing.SUCCESS);
            }
        }else{
            fListener.onStartFinished(InAppPurchasing.SUCCESS);
        }
    }

    public String GetStoreId()
    {
        return "GOOGLE";
    }

    /**
     * Restores owned "inapp" purchases page by page with billing API version 3 on a background
     * thread. Each purchase goes to onPurchased, then onFinished runs once whether or not the
     * queries succeeded; nothing at all happens when fListener is null.
     */
    public void GetPendingPurchases(final PendingPurchasesListener fListener)
    {
        new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        if (fListener != null)
                        {
                            int response = InAppPurchasing.SUCCESS;
                            String continuationToken = null;
                            boolean success;

                            do {
                                Bundle result = null;

                                try {
                                    // A null continuation token requests the first page; later
                                    // passes send the token returned with the previous page.
                                    result = mService.getPurchases(3, mActivity.getPackageName(), "inapp", continuationToken);
                                    response = result.getInt(RESPONSE_CODE);
                                } catch (RemoteException e) {
                                    response = InAppPurchasing.REMOTE_EXCEPTION;
                                } catch (Exception e) {
                                    logError("Exception on GetPendingPurchases: " + e.getMessage());
                                    response = InAppPurchasing.REMOTE_EXCEPTION;
                                }

                                success = false;
                                if (response == InAppPurchasing.SUCCESS) {
                                    ArrayList<String> productList = result.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                                    ArrayList<String> purchaseDataList = result.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                                    ArrayList<String> signatureList = result.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                                    continuationToken = result.getString(INAPP_CONTINUATION_TOKEN);

                                    // The three lists are parallel: index i of each describes the
                                    // same purchase, passed on as sku, purchase JSON and
                                    // signature.
                                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                                        String sku = productList.get(i);
                                        String purchaseData = purchaseDataList.get(i);
                                        String signature = signatureList.get(i);

                                        if (fListener != null)
                                            fListener.onPurchased(InAppPurchasing.SUCCESS, sku, purchaseData, signature);
                                    }

                                    // The loop repeats only while the service returned a non-empty
                                    // continuation token; any error code or exception ends it,
                                    // because success was reset to false above.
                                    success = !TextUtils.isEmpty(continuationToken);
                                }

                                logDebug("End Continuation Loop");
                            }
                            while (success);

                            // Reached on every path, so listeners can rely on onFinished arriving
                            // after the last onPurchased.
                            logDebug("Sending Finish");
                            if (fListener != null) {
                                logDebug("Listener.onFinished");
                                fListener.onFinished();
                            } else {
                                logError("No Listener");
                            }
                        }
                    }
                }
        ).start();
    }

    /**
     * Looks up store details for the given product IDs on a background thread and calls
     * onCatalogList once with the final response code and a JSON array of every parsed item, so
     * items from batches before a failure are still delivered. An empty ID list skips the loop and
     * yields SUCCESS with an empty array.
     */
    public void GetCatalog(final String[] fSkuList, final CatalogListener fListener)
    {
        new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        List<String> skuList = Arrays.asList(fSkuList);

                        int response = InAppPurchasing.SUCCESS;
                        Bundle skuDetails = null;

                        ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();

                        // Loop over the Skulist in batches of 20
                        for(int i = 0; i < skuList.size(); i += 20)
                        {
                            //Bundle for sending into getSkuDetails
                            Bundle skusBatch = new Bundle();

                            //current end set to the end of the list by default
                            int end = skuList.size();

                            //end set to current index + 20 if that's not > the end of the list
                            if(i + 20 <= skuList.size())  end = i + 20;

                            // For 45 IDs this logs 0 - 20, 20 - 40 and 40 - 45; the end index is
                            // exclusive in subList.
                            logDebug("Getting items " + Integer.toString(i) + " - " + Integer.toString(end));

                            ArrayList<String> batch = new ArrayList<String>();
                            //Get a subList of up to 20
                            batch.addAll(skuList.subList(i, end));
                            //Put the list of skus into the bundle
                            skusBatch.putStringArrayList(ITEM_ID_LIST, batch);

                            try
                            {
                                // Details are always requested with type "inapp", whatever kind
                                // the IDs are.
                                skuDetails = mService.getSkuDetails(3, mActivity.getPackageName(), "inapp", skusBatch);
                            }
                            catch(RemoteException e)
                            {
                                response = InAppPurchasing.REMOTE_EXCEPTION;
                            }
                            catch (Exception e)
                            {
                                logError("Exception on GetCatalog: " + e.getMessage());
                                response = InAppPurchasing.REMOTE_EXCEPTION;
                            }


                            if(response == InAppPurchasing.SUCCESS)
                            {
                                // A reply without DETAILS_LIST carries only an error code and
                                // stops all remaining batches; a code of 0 there becomes
                                // BAD_RESPONSE, so the listener never sees SUCCESS for an unusable
                                // reply.
                                if (!skuDetails.containsKey(DETAILS_LIST)){
                                    response = skuDetails.getInt(RESPONSE_CODE);
                                    if (response != InAppPurchasing.SUCCESS) {
                                        logDebug("getSkuDetails() failed: " + response);
                                    } else {
                                        logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                                        response = InAppPurchasing.BAD_RESPONSE;
                                    }
                                    break;
                                }

                                ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);

                                JsonParser parser = new JsonParser();

                                for(String thisResponse : responseList)
                                {
                                    // Each detail entry is a JSON object string; absent fields
                                    // come back as "" from IAPUtils.getJsonString.
                                    JsonObject jsonObject = (JsonObject)parser.parse(thisResponse);

                                    String sku = IAPUtils.getJsonString(jsonObject, "productId");
                                    String priceString = IAPUtils.getJsonString(jsonObject, "price");
                                    String currencyString = IAPUtils.getJsonString(jsonObject, "price_currency_code");
                                    String typeString = IAPUtils.getJsonString(jsonObject, "type");

                                    CatalogItem ci = new CatalogItem(sku, priceString, currencyString, typeString);

                                    items.add(ci);
                                }
                            }
                        }

                        logDebug("Sending Response");

                        if(fListener != null)
                        {
                            logDebug("aListener is valid...");

                            // With excludeFieldsWithoutExposeAnnotation, only CatalogItem fields
                            // marked @Expose appear in the JSON.
                            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                            String catalogJSON = gson.toJson(items);

                            logDebug("calling onCatalogList");
                            fListener.onCatalogList(response, catalogJSON);
                        }
                    }
                }
        ).start();
    }

    /**
     * Requests a buy intent on the calling thread and, when one is returned, launches the Play
     * purchase screen for a result. Each failure before launch is reported to fListener right away
     * with empty sku, data and signature; a launched flow reports later through handleResult.
     */
    public void InitiatePurchase(String fSku, PurchaseType fType, String fToken, PurchaseListener fListener)
    {
        String type = "inapp";
        // Only Subscription maps to "subs"; Consumable, Durable and Unknown all request "inapp".
        if (fType == PurchaseType.Subscription)
            type = "subs";

        int responseCode = InAppPurchasing.SUCCESS;
        Bundle buyIntentBundle = null;

        try
        {
            // fToken is passed to the service unchanged as the last getBuyIntent argument.
            buyIntentBundle = mService.getBuyIntent(3, mActivity.getPackageName(), fSku, type, fToken);

        }
        catch(RemoteException e)
        {
            responseCode = InAppPurchasing.REMOTE_EXCEPTION;
            if(fListener != null)
                fListener.onPurchased(InAppPurchasing.REMOTE_EXCEPTION, "", "", "");
        }
        catch (Exception e)
        {
            logError("Exception on InitiatePurchase getBuyIntent: " + e.getMessage());
            if(fListener != null)
                fListener.onPurchased(InAppPurchasing.REMOTE_EXCEPTION, "", "", "");

            responseCode = InAppPurchasing.REMOTE_EXCEPTION;
        }

        //Make sure we didn't just get an exception (the listener has already been notified)
        if(responseCode == InAppPurchasing.SUCCESS)
        {
            //No exception, get the response code from google
            responseCode = buyIntentBundle.getInt(RESPONSE_CODE);

            int inAppPurchasingOnFinishedCode;

            // Translates the Google response code into an InAppPurchasing code for the failure
            // callback: a Google 7 becomes ALREADY_PURCHASED (4), and 3 or 4 both become
            // UNAVAILABLE (2); any code not listed becomes UNKNOWN_ERROR.
            switch (responseCode)
            {
                case 0:
                    inAppPurchasingOnFinishedCode = InAppPurchasing.SUCCESS;
                    break;
                case 1:
                    inAppPurchasingOnFinishedCode = InAppPurchasing.USER_CANCELLED;
                    break;
                case 3:
                case 4:
                    inAppPurchasingOnFinishedCode = InAppPurchasing.UNAVAILABLE;
                    break;
                case 7:
                    inAppPurchasingOnFinishedCode = InAppPurchasing.ALREADY_PURCHASED;
                    break;
                default:
                    inAppPurchasingOnFinishedCode = InAppPurchasing.UNKNOWN_ERROR;
                    break;
            }

            // Compares the raw Google code, which works because Google's OK code and SUCCESS are
            // both 0.
            if(responseCode == InAppPurchasing.SUCCESS)
            {
                // The listener and this client are registered under the request code before the
                // intent starts, so handleResult can find them when the result arrives.
                int purchaseRequestCode = msPurchaseRequestCode++;

                m_pendingPurchases.put(purchaseRequestCode, fListener);
                mActivity.AddActivityListener(purchaseRequestCode, this);

                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                try
                {
                    // The empty fill-in Intent and zero flag arguments leave the sender's intent
                    // unchanged.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), purchaseRequestCode, new Intent(), 0, 0, 0);

                }
                catch (IntentSender.SendIntentException e) {
                    if(fListener != null)
                        fListener.onPurchased(InAppPurchasing.SEND_INTENT_FAILED, "", "", "");

                }
                catch (Exception e) {
                    logError("Exception on InitiatePurchase startIntentSenderForResult: " + e.getMessage());
                    if(fListener != null)
                        fListener.onPurchased(InAppPurchasing.REMOTE_EXCEPTION, "", "", "");
                }
            }
            else
            {
                logDebug("Failed to get Buy Intent with response code: " + responseCode + " and InAppPurchasing code: " + inAppPurchasingOnFinishedCode);
                if(fListener != null)
                    fListener.onPurchased(inAppPurchasingOnFinishedCode, "", "", "");
            }
        }
    }

    /**
     * Consumes the purchase identified by fToken on a background thread and hands the service's
     * raw return code to onOrderFilled without mapping it to InAppPurchasing codes; any exception
     * leaves the REMOTE_EXCEPTION default in place.
     */
    public void FulfillPurchase(final String fToken, final FulfillmentListener fListener)
    {
        new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        int response = InAppPurchasing.REMOTE_EXCEPTION;

                        try
                        {
                            response = mService.consumePurchase(3, mActivity.getPackageName(), fToken);
                        }
                        catch(RemoteException e)
                        {

                        }
                        catch (Exception e)
                        {
                            logError("Exception on FulfillPurchase: " + e.getMessage());
                        }

                        if(fListener != null)
                            fListener.onOrderFilled(response);
                    }
                }
        ).start();
    }


    public void handleResult(int requestCode, int resultCode, Intent data) {
        // The listener and activity registration are removed first, so a repeated result for the
        // same code finds no listener; in that case, as with an unknown code, the branches below
        // log and notify no one.
        PurchaseListener listener = m_pendingPurchases.remove(requestCode);
        mActivity.RemoveActivityListener(requestCode);

        if (data == null) {
            logError("Null data in IAB activity result.");
            if (listener != null)
                listener.onPurchased(InAppPurchasing.BAD_RESPONSE, "", "", "");

            return;
        }

        // A missing RESPONSE_CODE extra defaults to 0, the OK code, so resultCode and the null
        // checks decide the branch.
        int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);

        // Success needs both RESULT_OK from the activity and a billing code of 0; the sku is read
        // from the purchase JSON's productId, or "" if absent, and the full JSON and signature go
        // to the listener.
        if (resultCode == Activity.RESULT_OK && responseCode == 0)
        {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);
            logDebug("Extras: " + data.getExtras());

            if (purchaseData == null || signature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                logDebug("Extras: " + data.getExtras().toString());

                if (listener != null)
                    listener.onPurchased(InAppPurchasing.UNKNOWN_ERROR, "", "", "");

                return;
            }

            String gProductId = "";
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = (JsonObject)parser.parse(purchaseData);

            gProductId = IAPUtils.getJsonString(jsonObject, "productId");

            if (listener != null)
                listener.onPurchased(InAppPurchasing.SUCCESS, gProductId, purchaseData, signature);

            return;
        }

        // This branch passes the raw billing code to the listener unmapped, unlike the other
        // branches.
        if (resultCode == Activity.RESULT_OK)
        {
            logDebug("Result code was OK but in-app billing response was not OK: " + responseCode);
            if (listener != null)
                listener.onPurchased(responseCode, "", "", "");

            return;
        }

        // Any result other than OK or CANCELED falls through to UNKNOWN_RESPONSE below.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            logDebug("Purchase canceled - Response: " + Integer.toString(responseCode));
            if (listener != null)
                listener.onPurchased(InAppPurchasing.USER_CANCELLED, "", "", "");

            return;
        }

        logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + Integer.toString(responseCode));
        if (listener != null)
            listener.onPurchased(InAppPurchasing.UNKNOWN_RESPONSE, "", "", "");
    }

    void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(TAG, "In-app billing warning: " + msg);
    }
}
