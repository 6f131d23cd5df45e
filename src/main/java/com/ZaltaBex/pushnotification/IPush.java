package com.ZaltaBex.pushnotification;

// Push notifications - This abstract wraps the control of the push notification service
public interface	IPush
{
	/**
	 * Start treats null as not registered and calls startRegister. A non-null id is reported to
	 * Unity immediately.
	 */
	String		getRegistrationId();
	
	void		startRegister();
	void		startUnregister();
}
