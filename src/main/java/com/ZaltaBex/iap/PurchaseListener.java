package com.ZaltaBex.iap;

/**
 * On failure the string arguments are empty rather than null.
 */
public interface PurchaseListener
{
    // fPurchasedFlag is an InAppPurchasing result code
    public abstract void onPurchased(int fPurchasedFlag, String fSku, String fTransactionId, String fToken);
}
