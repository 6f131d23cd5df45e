/*
 * Receives the result code once a fulfillment is reported.
 */
package com.ZaltaBex.iap;

public interface FulfillmentListener {
	void onOrderFilled(int responseCode);
}
