/*
 * One catalog product for Gson. Only the exposed fields are written, under the JSON keys sku,
 * price, currencyCode and type.
 */
package com.ZaltaBex.iap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CatalogItem 
{
	@Expose 
	@SerializedName("sku") 
	private String mSku;
	
	@Expose 
	@SerializedName("price")
	private String mPrice;
	
	@Expose 
	@SerializedName("currencyCode") 
	private String mCurrencyCode;
	
	@Expose 
	@SerializedName("type") 
	private String mType;
	
	public CatalogItem(String sku, String price, String currencyCode, String type)
	{
		mSku = sku;
		mPrice = price;
		mCurrencyCode = currencyCode;
		mType = type;
	}
}
