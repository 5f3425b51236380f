// Stand-in for the Unity engine, which is not rebuilt: the game's side of UnitySendMessage only writes
// each message to the Android log under the tag "Unity", as "Main.OnLoginSuccess {...}".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
