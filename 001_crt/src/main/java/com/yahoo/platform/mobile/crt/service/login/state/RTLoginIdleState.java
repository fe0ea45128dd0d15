/*
 * Session state "idle", whose one allowed transition is to the login start state.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

public class RTLoginIdleState extends RTLoginState
{
	@Override
	public boolean canLeaveTo(RTLoginState toState)
	{
		if( (toState instanceof RTLoginStartState) ) return true;
		return false;
	}

	@Override
	public String getSessionState(){ return "idle";}
}
