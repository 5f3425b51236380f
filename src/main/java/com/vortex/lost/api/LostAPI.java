/*
 * A static registry holding one login, one pay and one common handler. Each setter replaces the
 * previous handler, and each getter returns null until its setter has run. It also holds a single
 * LoginDelegate created with the class.
 */
package com.vortex.lost.api;

import com.unity3d.player.UnityPlayer;

public class LostAPI
{
	private static ILoginHandler loginHandler;
	private static IPayHandler payHandler;
	private static ICommonHandler commonHandler;
	private static final LoginDelegate loginDelegate = new LoginDelegate();

	//hands the sdk's login result to the game
	public static class LoginDelegate
	{
		/**
		 * Sends the login JSON unchanged to the Unity object Main as OnLoginSuccess.
		 */
		public void loginSuccess(String json)
		{
			UnityPlayer.UnitySendMessage("Main", "OnLoginSuccess", json);
		}
	}

	public static void setLoginHandler(ILoginHandler handler) { loginHandler = handler; }

	public static void setPayHandler(IPayHandler handler) { payHandler = handler; }

	public static void setCommonHandler(ICommonHandler handler) { commonHandler = handler; }

	public static ILoginHandler getLoginHandler() { return loginHandler; }

	public static IPayHandler getPayHandler() { return payHandler; }

	public static ICommonHandler getCommonHandler() { return commonHandler; }

	public static LoginDelegate getLoginDelegate() { return loginDelegate; }
}
