package com.valtaren.startrigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.vortex.lost.api.EventArgs;
import com.vortex.lost.api.LostAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The launch example (mvn -q test -Dtest=GameLaunch): Android starts the activity from an invite link
// under Robolectric, and this does the Unity engine's part: it calls what the game calls.
// The game's messages show in the log as "I/Unity: Main.<callback> <json>".
@RunWith(RobolectricTestRunner.class)
public class GameLaunch
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Play services count as installed only with this package. Without it, pay init fails and
		// the advertising ID is empty.
		shadowOf(app.getPackageManager()).installPackage(gms);
		PlayStoreBilling.addProduct("gem_10", "inapp", "120", "10 gems");
		PlayStoreBilling.addProduct("gem_50", "inapp", "480", "50 gems");

		Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("startrigger://invite?pid=1001&sid=7"));
		invite.setClassName(app, app.getPackageManager().resolveActivity(invite, 0).activityInfo.name);
		Japan_LostActivity activity = Robolectric.buildActivity(Japan_LostActivity.class, invite).setup().get();

		System.out.println("getInvitePlayerInfo: " + activity.getInvitePlayerInfo());
		// Log in first: GetTransform answers false without a login.
		LostAPI.getLoginHandler().onLogin(new EventArgs());
		System.out.println("GetUid: " + activity.GetUid());
		activity.GetTransform();
		LostAPI.getPayHandler().onInitPay("{\"SkuList\":[\"gem_10\",\"gem_50\"]}");
		// The inventory listener is posted to the main looper, and onPay is refused until it has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		LostAPI.getPayHandler().onPay("{\"sku\":\"gem_10\",\"type\":\"inapp\",\"extra\":\"launch\",\"action\":\"purchase\"}");
		// the store's checkout screen answers (unpaid: the store stand-in is never set paid here)
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The checkout is unpaid, so the game gets OnPayCancel with response 1.
		shadowOf(activity).receiveResult(checkout, Activity.RESULT_OK, PlayStoreBilling.checkout(checkout));
		// Runs the posted purchase listener.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GetAdvertiseId: " + activity.GetAdvertiseId());
	}
}
