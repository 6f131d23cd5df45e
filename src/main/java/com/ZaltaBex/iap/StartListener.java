/*
 * Callback carrying the InAppPurchasing result code of a store client's start attempt.
 */
package com.ZaltaBex.iap;

public interface StartListener
{
    public abstract void onStartFinished(int fResult);
}
