/*
 * Receives each restored purchase through onPurchased, then one onFinished call.
 */
package com.ZaltaBex.iap;

public interface PendingPurchasesListener
{
    public abstract void onPurchased(int fPurchasedFlag, String fSku, String fTransactionId, String fToken);
    public abstract void onFinished();
}
