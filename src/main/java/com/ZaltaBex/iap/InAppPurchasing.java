/*
 * Singleton front end that picks a store client on the first Start or OnResume, forwards every
 * purchasing call to it, and defines the result codes that clients and listeners share. While no
 * client exists, calls other than Start and OnResume do nothing, so their listeners are never
 * called. Stop discards the client, so the next Start builds a fresh one.
 */
package com.ZaltaBex.iap;

import android.app.Activity;
import android.util.Log;

import com.ZaltaBex.player.OS;
import com.unity3d.player.UnityPlayer;

public class InAppPurchasing
{
    public static final boolean TEST = false;

    private static final String TAG = "InAppPurchasing";

    /**
     * SUCCESS shares the value 0 with Google's OK code, which GoogleIAPClient relies on when
     * comparing raw codes.
     */
    public static final int SUCCESS = 0;
    public static final int USER_CANCELLED = 1;
    public static final int UNAVAILABLE = 2;
    public static final int BAD_RESPONSE = 3;
    public static final int ALREADY_PURCHASED = 4;
    public static final int FAILED = 5;
    public static final int NOT_SUPPORTED = 6;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int UNKNOWN_RESPONSE = -1006;
    public static final int UNKNOWN_ERROR = -1008;

    private final Activity mActivity;
    /**
     * Built when the class loads, so mActivity is whatever UnityPlayer.currentActivity holds at
     * that moment.
     */
    private static InAppPurchasing instance = new InAppPurchasing();
    private IIAPClient mIAPClient;

    private InAppPurchasing()
    {
        mActivity = UnityPlayer.currentActivity;
    }

    public static InAppPurchasing Instance()
    {
        Log.i(TAG, "Android getInstance");
        return instance;
    }

    /**
     * Sets OS.forceAmazonStore only on an exact, case-sensitive match with "Amazon"; any other
     * name clears it.
     */
    public void SetSideload(String fStoreName)
    {
        Log.i(TAG, "Set Sideload - " + fStoreName);

        if(fStoreName.equals("Amazon"))
            OS.forceAmazonStore = true;
        else
            OS.forceAmazonStore = false;
    }

    public void Start(final StartListener fStartListener)
    {
        if(mIAPClient == null)
            CreateClient();

        if(mIAPClient != null)
            mIAPClient.Start(fStartListener);
    }

    public void Stop()
    {
        if(mIAPClient != null)
        {
            mIAPClient.Stop();
            mIAPClient = null;
        }
    }

    public void OnPause()
    {
        if(mIAPClient != null)
            mIAPClient.OnPause();
    }

    public void OnResume(final StartListener fStartListener)
    {
        if(mIAPClient == null)
            CreateClient();

        if(mIAPClient != null)
            mIAPClient.OnResume(fStartListener);
    }

    public void GetPendingPurchases(final PendingPurchasesListener fPendingPurchasesListener)
    {
        if(mIAPClient != null)
            mIAPClient.GetPendingPurchases(fPendingPurchasesListener);
    }

    public void GetCatalog(String[] fSkuList, CatalogListener catalogListener)
    {
        if(mIAPClient != null)
        {
            Log.i(TAG, "Android-GetCatalog...");
            mIAPClient.GetCatalog(fSkuList, catalogListener);
        }
    }

    public void InitiatePurchase(final String fSku, String fPurchaseType, String fToken, PurchaseListener purchaseListener)
    {
        if(mIAPClient != null)
        {
            // valueOf needs an exact constant name such as "Subscription" and throws
            // IllegalArgumentException otherwise.
            PurchaseType thisPurchaseType = PurchaseType.valueOf(fPurchaseType);
            mIAPClient.InitiatePurchase(fSku, thisPurchaseType, fToken, purchaseListener);
        }
    }

    public void FulfillPurchase(String fThisToken, FulfillmentListener fulfillListener)
    {
        if(mIAPClient != null)
            mIAPClient.FulfillPurchase(fThisToken, fulfillListener);
    }

    public String GetStoreId()
    {
        if(mIAPClient != null)
            return mIAPClient.GetStoreId();

        // "None" is returned before any client exists and after Stop.
        return "None";
    }


    /**
     * Chooses Amazon when OS.InstalledFromAmazon() is true and Google otherwise, passing the
     * activity captured at construction.
     */
    private void CreateClient()
    {
        Log.i(TAG, "Creating Store Client...");

        if(OS.InstalledFromAmazon() == true)
        {
            Log.i(TAG, "Creating Amazon Store...");
            mIAPClient = new AmazonIAPClient(mActivity);
        }
        else
        {
            Log.i(TAG, "Creating Google Store...");
            mIAPClient = new GoogleIAPClient(mActivity);
        }

    }
}
