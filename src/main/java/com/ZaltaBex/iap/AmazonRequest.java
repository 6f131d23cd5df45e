/*
 * Wraps a listener of any type behind IAmazonRequest, so one map can hold mixed requests; the
 * static getListener casts it back and returns null when the object is not an AmazonRequest.
 */
package com.ZaltaBex.iap;

public class AmazonRequest<T> implements IAmazonRequest {
	T mListener;
	
	public AmazonRequest(T listener) {
		mListener = listener;
	}
	
	T getListener() {
		return mListener;
	}
	
	@SuppressWarnings("unchecked")
	static public <TListener> TListener getListener(IAmazonRequest obj) {
		TListener retVal = null;
		try {
			retVal = ((AmazonRequest<TListener>)obj).getListener();
		} catch(ClassCastException exception) {
			// hide exception
			// retVal will be null
		}
		return retVal;
	}
}
