/*
 * Contract each store client fulfils; InAppPurchasing forwards to it, and results arrive through
 * the listener passed to each call, possibly on another thread.
 */
package com.ZaltaBex.iap;

public interface IIAPClient
{
    public abstract void Start(StartListener fStartListener);
    public abstract void Stop();
    public abstract void OnPause();
    public abstract void OnResume(StartListener fStartListener);
    public abstract void FulfillPurchase(String fToken, FulfillmentListener fFulfillmentListener);
    public abstract void GetPendingPurchases(PendingPurchasesListener fPendingListener);
    public abstract void GetCatalog(String[] fSkuList, CatalogListener fCatalogListener);
    public abstract void InitiatePurchase(String fSku, PurchaseType fPurchaseType, String fToken, PurchaseListener fPurchaseListener);
    public abstract String GetStoreId();
}
