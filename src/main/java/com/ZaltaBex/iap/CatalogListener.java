/*
 * Receives the catalog result code and a JSON array of items.
 */
package com.ZaltaBex.iap;

public interface CatalogListener {
	void onCatalogList(int responseCode, String jsonCatalogList);
}
