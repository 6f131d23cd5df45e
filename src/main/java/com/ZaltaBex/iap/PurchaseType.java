/*
 * GoogleIAPClient maps Subscription to "subs" and every other kind to "inapp".
 */
package com.ZaltaBex.iap;

enum PurchaseType
{
    Consumable,
    Durable,
    Subscription,
    Unknown
}
