/*
 * Login callbacks, each given an EventArgs; LostAPI.setLoginHandler registers the implementation.
 */
package com.vortex.lost.api;

public interface ILoginHandler
{
	void onLogin(EventArgs args);

	void onLoginComplete(EventArgs args);

	void onAuthResult(EventArgs args);
}
