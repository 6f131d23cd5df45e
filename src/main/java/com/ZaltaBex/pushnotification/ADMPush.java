/*
 * Adapts IPush to Amazon Device Messaging by forwarding each call to a single ADM instance built
 * from the activity; registration outcomes arrive separately through AdmMessageHandler callbacks.
 */
package com.ZaltaBex.pushnotification;

import android.app.Activity;

import com.amazon.device.messaging.ADM;

// Push notifications - Amazon Device Messaging implementation of IPush
public class ADMPush implements IPush
{
	private ADM	m_ADM;
	
	
	public ADMPush(Activity act)
	{
		m_ADM = new ADM(act);
	}
	
	@Override
	public String getRegistrationId()
	{
		return m_ADM.getRegistrationId();
	}
	
	@Override	
	public void startRegister()
	{
		m_ADM.startRegister();
	}
	
	@Override
	public void startUnregister()
	{
		m_ADM.startUnregister();
	}
}
