/*
 * Robolectric tests that drive Japan_LostActivity through the LostAPI handlers and its public
 * methods. They read back what it sent to the game by scanning the Unity log tag for lines of the
 * form "Main.<callback> <json>". Helpers launch the activity, drain the main looper so that posted
 * billing listeners and dialogs run, install the Play services package, and answer the checkout
 * screen with PlayStoreBilling.checkout.
 */
package com.valtaren.startrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBilling;
import com.vortex.lost.api.EventArgs;
import com.vortex.lost.api.LostAPI;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Japan_LostActivityTest
{
	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume before the test runs.
	 */
	ActivityController<Japan_LostActivity> launch(Intent intent)
	{
		return Robolectric.buildActivity(Japan_LostActivity.class, intent).setup();
	}

	/**
	 * The launcher intent carries no invite URI, unlike the invite link tests.
	 */
	Japan_LostActivity start()
	{
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
	}

	/**
	 * Runs the posted runnables; IabHelper listeners and posted dialogs fire only here.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the last message the game received through this callback
	static JSONObject sent(String callback) throws JSONException
	{
		String prefix = "Main." + callback + " ";
		JSONObject last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			// Everything after "Main.<callback> " must be a single JSON object or the parse
			// throws.
			if (item.msg.startsWith(prefix)) last = new JSONObject(item.msg.substring(prefix.length()));
		}
		return last;
	}

	/**
	 * Play services count as present once this package is installed; until then, the init-pay and
	 * advertising-ID checks fail.
	 */
	void installPlayServices()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	/**
	 * Idles first because the dialog may be shown from a posted runnable, then asserts it is on
	 * screen.
	 */
	static AlertDialog shownDialog()
	{
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Gives the app a known certificate so the logged key hash can be predicted: the Base64 of the
	 * certificate's SHA digest under the KeyHash: tag. The invite URI must resolve to this
	 * activity, and its pid and sid come back in getInvitePlayerInfo, while a launcher start gives
	 * "".
	 */
	@Test
	public void startsFromLauncherOrInviteLink() throws Exception
	{
		PackageManager pm = app.getPackageManager();
		byte[] cert = {1, 2, 3, 4};
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(cert)};
		Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("startrigger://invite?pid=1001&sid=7"));
		assertEquals(Japan_LostActivity.class.getName(), pm.resolveActivity(invite, 0).activityInfo.name);

		Japan_LostActivity activity = launch(invite).get();
		assertSame(activity, LostAPI.getLoginHandler());
		assertSame(activity, LostAPI.getPayHandler());
		assertSame(activity, LostAPI.getCommonHandler());
		// Launching asks for write-storage permission first.
		assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(cert), Base64.DEFAULT);
		assertEquals(hash, ShadowLog.getLogsForTag("KeyHash:").get(0).msg);
		JSONObject info = new JSONObject(activity.getInvitePlayerInfo());
		assertEquals("1001", info.getString("pid"));
		assertEquals("7", info.getString("sid"));

		assertEquals("", start().getInvitePlayerInfo());
	}

	/**
	 * onLogin must send a user_id equal to GetUid and a non-empty access token.
	 */
	@Test
	public void loginHandsUserToGame() throws Exception
	{
		Japan_LostActivity activity = start();
		LostAPI.getLoginHandler().onLogin(new EventArgs());
		JSONObject user = sent("OnLoginSuccess");
		assertEquals(activity.GetUid(), user.getString("user_id"));
		assertFalse(user.getString("access_token").isEmpty());
		assertTrue(activity.IsSdkLogin());
	}

	/**
	 * After onExit, GetTransform reports "false" because no user is logged in, and onLogin then
	 * logs in again.
	 */
	@Test
	public void exitLogsOut() throws Exception
	{
		Japan_LostActivity activity = start();
		activity.Login();
		LostAPI.getCommonHandler().onExit(new EventArgs());
		assertFalse(activity.IsSdkLogin());
		activity.GetTransform();
		assertEquals("false", sent("GetTransformCB").getString("result"));

		LostAPI.getLoginHandler().onLogin(new EventArgs());
		assertTrue(activity.IsSdkLogin());
	}

	/**
	 * A transfer code works once: a mistyped code is refused, the real one moves the account and
	 * reports the uid now in use, and reusing it is refused.
	 */
	@Test
	public void transferCodeMovesAccountOnce() throws Exception
	{
		Japan_LostActivity activity = start();
		activity.Login();
		activity.GetTransform();
		JSONObject code = sent("GetTransformCB");
		assertEquals("true", code.getString("result"));
		activity.SetTransform("MISTYPED");
		assertEquals("false", sent("SetTransformCB").getString("result"));

		activity.SetTransform(code.getString("trans_id"));
		JSONObject moved = sent("SetTransformCB");
		assertEquals("true", moved.getString("result"));
		assertEquals(code.getString("trans_id"), moved.getString("trans_id"));
		assertEquals(activity.GetUid(), moved.getString("new_uid"));
		activity.SetTransform(code.getString("trans_id"));
		assertEquals("false", sent("SetTransformCB").getString("result"));
	}

	/**
	 * A denied result for request 1 shows an alert whose positive button opens this app's details
	 * settings.
	 */
	@Test
	public void deniedStoragePermissionAlertsUntilGranted() throws Exception
	{
		ActivityController<Japan_LostActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
		Japan_LostActivity activity = controller.get();
		activity.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.valtaren.startrigger", settings.getDataString());

		// Each pause and resume re-checks the permission: while it is still denied, the alert
		// returns. Its negative button opens a separate confirmation, whose negative button brings
		// the alert back.
		controller.pause().resume();
		AlertDialog alert = shownDialog();
		click(alert, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog confirm = shownDialog();
		assertNotSame(alert, confirm);
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		alert = shownDialog();
		assertNotSame(confirm, alert);

		// Once the permission is granted, the next resume dismisses the alert.
		shadowOf(app).grantPermissions(WRITE);
		controller.pause().resume();
		assertFalse(alert.isShowing());
	}

	/**
	 * When a rationale is due, the dialog is shown first and the permission is requested only
	 * after the positive click.
	 */
	@Test
	public void rationaleExplainsBeforeAsking()
	{
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		Japan_LostActivity activity = start();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	/**
	 * Without Play services the failure arrives at once, with no idle. With them, details come
	 * back in the requested order, gem_50 then gem_10, even though gem_10 was listed first,
	 * because getSkuDetails walks the requested list.
	 */
	@Test
	public void initPayNeedsPlayServicesAndAnswersSkuDetailsInOrder() throws Exception
	{
		Japan_LostActivity activity = start();
		activity.onInitPay("{\"SkuList\":[\"gem_50\",\"gem_10\"]}");
		assertEquals("GOOGLE_SERVICES_UNAVAILABLE", sent("OnInitPayFail").getString("err"));

		installPlayServices();
		PlayStoreBilling.addProduct("gem_10", "inapp", "120", "10 gems");
		PlayStoreBilling.addProduct("gem_50", "inapp", "480", "50 gems");
		activity.onInitPay("{\"SkuList\":[\"gem_50\",\"gem_10\"]}");
		// The inventory listener is posted, so success is only sent after idling.
		idle();
		JSONArray details = sent("OnInitPaySuccess").getJSONArray("SkuDetails");
		assertEquals("gem_50", details.getJSONObject(0).getString("productId"));
		assertEquals("gem_10", details.getJSONObject(1).getString("productId"));
	}

	/**
	 * Empty without Play services. Once they are installed the ID is non-empty and stays the same,
	 * because AdvertisingIdClient creates it once.
	 */
	@Test
	public void advertisingIdNeedsPlayServices()
	{
		Japan_LostActivity activity = start();
		assertEquals("", activity.GetAdvertiseId());
		installPlayServices();
		String id = activity.GetAdvertiseId();
		assertFalse(id.isEmpty());
		assertEquals(id, activity.GetAdvertiseId());
	}

	/**
	 * Always delivers RESULT_OK, so an unpaid checkout reaches the game only through RESPONSE_CODE
	 * 1, then idles so the posted purchase listener runs.
	 */
	static void checkout(Japan_LostActivity activity) throws JSONException
	{
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, PlayStoreBilling.checkout(buy));
		idle();
	}

	@Test
	public void purchaseThenConsume() throws Exception
	{
		Japan_LostActivity activity = start();
		installPlayServices();
		PlayStoreBilling.addProduct("sword", "inapp", "360", "Sword");
		String buy = "{\"sku\":\"sword\",\"type\":\"inapp\",\"extra\":\"order-1\",\"action\":\"purchase\"}";
		activity.onPay(buy);
		// Paying before onInitPay is refused with INVENTORY_NOT_INIT.
		assertEquals("INVENTORY_NOT_INIT", sent("OnPayCancel").getString("err"));
		activity.onInitPay("{\"SkuList\":[\"sword\"]}");
		idle();

		activity.onPay(buy);
		checkout(activity);
		// The checkout is unpaid, so checkout returns code 1; handleActivityResult keeps 1 because
		// resultCode is RESULT_OK, and the game gets response 1.
		assertEquals(1, sent("OnPayCancel").getInt("response"));

		PlayStoreBilling.setPaid(true);
		try
		{
			// The second onPay arrives while the first checkout is still open, so the operation
			// slot is taken and it is refused with ASYNC_PROCESSING.
			activity.onPay(buy);
			activity.onPay(buy);
			assertEquals("ASYNC_PROCESSING", sent("OnPayCancel").getString("err"));
			checkout(activity);
		}
		finally
		{
			// Reset in finally so a failed assertion does not leave later checkouts paid.
			PlayStoreBilling.setPaid(false);
		}
		JSONObject purchase = new JSONObject(sent("OnPaySuccess").getString("PurchaseData"));
		assertEquals("sword", purchase.getString("productId"));
		// The extra field of the pay request reaches the purchase as developerPayload.
		assertEquals("order-1", purchase.getString("developerPayload"));
		activity.onPay(buy);
		// Paying again for an owned SKU expects Continue true instead of a new checkout.
		assertTrue(sent("OnPaySuccess").getBoolean("Continue"));

		// Only the action value contains "purchase", so the request becomes the same one with
		// action consume.
		String consume = buy.replace("purchase", "consume");
		activity.onPay(consume);
		idle();
		assertEquals("consume", sent("OnPaySuccess").getString("Action"));
		activity.onPay(consume);
		// The first consume removed the purchase from the store, so a second consume is refused
		// with ITEM_NOT_OWNED.
		assertEquals("ITEM_NOT_OWNED", sent("OnPayCancel").getString("err"));
	}
}
