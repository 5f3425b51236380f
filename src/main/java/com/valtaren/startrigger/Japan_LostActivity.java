/*
 * Connects a Unity game running in this Android activity to an account SDK reached through
 * RKPlatformManager, to Google Play in-app billing through IabHelper, and to the Android runtime
 * prompt for external-storage permission. LostAPI handler callbacks, registered in onCreate, start
 * the login and pay flows. Results go back to Unity as JSON strings sent by UnitySendMessage to
 * the "Main" object. Login progress is held in loginState, and billing needs onInitPay to fill the
 * Inventory mInv before onPay can act. Three statically cached permission dialogs open each other
 * through a static Handler, and backFromSetting reopens the prompt after the settings page.
 */
package com.valtaren.startrigger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valtaren.libs.callback.ProduceTransformCallback;
import com.valtaren.libs.callback.RKLibInitCallback;
import com.valtaren.libs.callback.RKLoginCallback;
import com.valtaren.libs.callback.RKLogoutCallback;
import com.valtaren.libs.callback.TransformCallback;
import com.valtaren.libs.entity.ProduceTransform;
import com.valtaren.libs.entity.RKUser;
import com.valtaren.libs.entity.Transform;
import com.valtaren.libs.platform.RKPlatformManager;
import com.valtaren.startrigger.util.IabHelper;
import com.valtaren.startrigger.util.IabHelper.IabAsyncInProgressException;
import com.valtaren.startrigger.util.IabResult;
import com.valtaren.startrigger.util.Inventory;
import com.valtaren.startrigger.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.vortex.lost.api.EventArgs;
import com.vortex.lost.api.ICommonHandler;
import com.vortex.lost.api.ILoginHandler;
import com.vortex.lost.api.IPayHandler;
import com.vortex.lost.api.LostAPI;
import com.vortex.lost.sdkbase.BaseActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Japan_LostActivity extends BaseActivity implements ILoginHandler, IPayHandler, ICommonHandler
{  
	/**
	 * Set in onCreate to the runtime class name and returned unchanged by GetCurActivityName.
	 */
	private String activityName;
	private RKUser rkUser;
	/**
	 * Holds one of the LoginState constants. onLogin starts a login only from IDLE, so a request
	 * made while LOGINING or LOGINSUCCESS is ignored.
	 */
	private int loginState = LoginState.IDLE;
	private final  String TAG = "Lost_JAPAN";
	private Context context;  
	/**
	 * Filled from the "pid" and "sid" query parameters of a VIEW intent. getInvitePlayerInfo
	 * reports them only when both are non-null.
	 */
	private String invitePlayerId;
	private String inviteServerId;
	/**
	 * Set just before the app-details settings page is started. onResume reads and clears it so
	 * the permission alert reopens once on return.
	 */
	private Boolean backFromSetting = false;
	
    /**
     * Copied from the RKUser on login success. GetUid returns null until then.
     */
    private String userId;    
    private String userName;
    private String sessionId; 
    
    /**
     * Each builder is created on first use with the context of the instance that opened it, then
     * reused; every show() builds a new dialog from it.
     */
    private static AlertDialog.Builder permissionAlertBuilder = null;
    private static AlertDialog.Builder explanationBuilder = null;
    private static AlertDialog.Builder comfirmBuilder = null;
    /**
     * Dialog last shown from permissionAlertBuilder. onResume dismisses and clears it once the
     * permission is granted.
     */
    private static AlertDialog permissionDialog = null;
    /**
     * Created during static initialisation with no Looper argument, so it is bound to the looper
     * of the thread that loads this class; the dialog openers post to it instead of showing
     * directly.
     */
    private static Handler handler = new Handler ();

    /**
     * Plain int codes that are only compared for equality against loginState.
     */
    class LoginState
    {
        public static final int IDLE = 1;
        public static final int LOGINING = 2;
        public static final int LOGINSUCCESS = 3;
    }
    
	/**
	 * Registers this activity with LostAPI first so its login, pay and common callbacks arrive
	 * here. It then reads any invite link, starts SDK init, logs the signing key hash and asks for
	 * storage permission.
	 */
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.i(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		context = this;
		LostAPI.setLoginHandler(this);
		LostAPI.setPayHandler(this);
		LostAPI.setCommonHandler(this);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		activityName = this.getClass().getName();
		// Only a VIEW intent carries invite data. For example, a URI ending in ?pid=12&sid=3 gives
		// invitePlayerId "12" and inviteServerId "3"; a missing parameter leaves its field null.
		if (Intent.ACTION_VIEW.equals(action)) {

			Uri data = intent.getData();
			if (data != null) {
				invitePlayerId = data.getQueryParameter("pid");
				inviteServerId = data.getQueryParameter("sid");

			}
		}
		
        // Init runs asynchronously and both outcomes only log, so nothing here waits for or checks
        // it before Login may be called.
        RKPlatformManager.getManager().rkInit(Japan_LostActivity.this, new RKLibInitCallback() {
			@Override
			public void onInitSuccess() {
				Log.i(TAG, "onInitSuccess");
			}
			@Override
			public void onInitFailed(String errMsg) {
				Log.i(TAG, "onInitFailed");
			}
		});
        
        String packageName = GetPackageName();
        Log.i(TAG, packageName);

		//使用hashkey的程式碼
		getHashKey(packageName);

        // Request code 1 is the same code the explanation dialog uses when it asks again.
        RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
	}
	
	public  String GetCurActivityName()
	{
		return activityName;
	}
	
	//把簽章的KeyHash輸出到Log
    public void getHashKey(String packagename){
    	// For each signing certificate of the package, logs the Base64 of its SHA-1 digest under
    	// the tag "KeyHash:". A fresh MessageDigest per signature keeps the digests separate, and
    	// every error is only logged.
    	try {
            PackageInfo info = getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Log.i("KeyHash", e.toString());
        } catch (NoSuchAlgorithmException e) {
        	Log.i("KeyHash", e.toString());
        }catch (Exception e){
        	Log.i("KeyHash", e.toString());
        }  	
    }
    
	/**
	 * Reached from onLogin after loginState is set to LOGINING. On success it stores the user and
	 * passes {"access_token","user_id","user_name"} as a JSON string to the LostAPI login
	 * delegate.
	 */
	public void Login()
	{
		Log.i(TAG, "Login");
		RKPlatformManager.getManager().rkLogin(context, new RKLoginCallback() {
			
			@Override
			public void onSuccess(RKUser user) {
				Log.i(TAG, "LoginSuccess");
				loginState = LoginState.LOGINSUCCESS;
				rkUser = user;
				userId = rkUser.getUid();
				userName = rkUser.getUserName();
				sessionId = rkUser.getToken();
				
				JSONObject json = new JSONObject();
				try
				{
					json.put("access_token", sessionId);
					json.put("user_id", userId);
					json.put("user_name", userName);
					
					LostAPI.getLoginDelegate().loginSuccess(json.toString());
					Log.i(TAG,"user_id : "+userId+"user_name : "+userName);
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errMsg) {
				Log.i(TAG, "LoginFail," + errMsg);
				// Going back to IDLE lets the next onLogin retry; onCancel does the same.
				loginState = LoginState.IDLE;
			}
			
			@Override
			public void onCancel() {
				Log.i(TAG, "LoginCancel");
				loginState = LoginState.IDLE;
			}
		});

	}
	
	/**
	 * Only a successful logout resets loginState to IDLE. On failure the state is unchanged, so
	 * IsSdkLogin keeps its previous answer.
	 */
	public void Logout()
	{
		Log.i(TAG, "Logout");
		RKPlatformManager.getManager().rkLogout(this, new RKLogoutCallback() {
			@Override
			public void onSuccess(String msg) {
				Log.i(TAG, "LogoutSuccess," + msg);
				loginState = LoginState.IDLE;
			}
			@Override
			public void onFail(String failMsg) {
				Log.i(TAG, "LogoutFail," + failMsg);
			}
		});
	}
		

	/**
	 * Asks the SDK for a transfer code and reports it to Unity's "GetTransformCB". Success sends
	 * result "true" with trans_id and time, and failure sends only result "false". The result is a
	 * string, not a JSON boolean.
	 */
	public void GetTransform()
	{
		Log.i(TAG, "getTransform");
        RKPlatformManager.getManager().rkGetTransform(context, new ProduceTransformCallback() { 
			@Override
			public void onSuccess(ProduceTransform result) {
				Log.i(TAG, "getTransformSuccess");
				JSONObject json = new JSONObject();
				try
				{
					json.put("result","true");
					json.put("trans_id", result.getRktransid());
					json.put("time", result.getLasttime());
					Log.i(TAG,"trans_id : "+result.getRktransid()+", time : "+result.getLasttime());
					UnityPlayer.UnitySendMessage("Main", "GetTransformCB", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onFailed(int code) {
				Log.i(TAG, "getTransformFailed");
				JSONObject json = new JSONObject();
				try
				{
					json.put("result","false");
					UnityPlayer.UnitySendMessage("Main", "GetTransformCB", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Applies a transfer code through the SDK. Success sends "SetTransformCB" result "true" with
	 * trans_id, old_uid and new_uid, while failure sends result "false" and drops the error code.
	 */
	public void SetTransform(String code)
	{
		Log.i(TAG, "setTransform");
        RKPlatformManager.getManager().rkSetTransform(context,code,new TransformCallback() {
			@Override
			public void onSuccess(Transform transform) {
				Log.i(TAG, "setTransformSuccess");
				JSONObject json = new JSONObject();
				try
				{
					json.put("result","true");				
					json.put("trans_id",transform.getRkTrans());
					json.put("old_uid", transform.getOldUid());
					json.put("new_uid", transform.getNewUid());
					Log.i(TAG,"trans_id : "+transform.getRkTrans()+", old_uid : "+transform.getOldUid()+", new_uid : "+transform.getNewUid());
					UnityPlayer.UnitySendMessage("Main", "SetTransformCB", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onFail(int code) {
				Log.i(TAG, "setTransformFail");
				JSONObject json = new JSONObject();
				try
				{
					json.put("result","false");
					UnityPlayer.UnitySendMessage("Main", "SetTransformCB", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public String GetUid()
	{
		return userId;
	}

	
	/**
	 * Disposes the billing helper if one exists, gives the SDK its destroy call, then finishes and
	 * ends the process, so a later launch starts again from onCreate with fresh fields.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		//dispose helper
		if (mHelper != null)
		{
			try
			{
				mHelper.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		
		RKPlatformManager.getManager().rkOnDestroy(this);
		this.finish();
		System.exit(0);
		android.os.Process.killProcess(0);
	}
	
	@Override  
	protected void onPause() {  
	    Log.i(TAG, "onPause .......... ");  
	    super.onPause();  
	    RKPlatformManager.getManager().rkOnPause(this);
	}
	
	/**
	 * The SDK gets its resume call before the permission check.
	 */
	@Override  
	protected void onResume() {  
		Log.i(TAG, "onResume .......... "); 
	    super.onResume();  
	    RKPlatformManager.getManager().rkOnResume(this);

	    // Two cases on resume. If the permission is now granted while the alert exists, the alert
	    // is closed. Otherwise, after a return from settings, the alert is shown again. Below API
	    // 23 isPermissionGranted is always true.
	    if(permissionDialog != null && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){//如果權限已經過了就直接關掉權限設定窗
	    	permissionDialog.dismiss();
	    	permissionDialog = null;
	    }else if(backFromSetting){//如果是從設定頁面回來的就打開權限詢問
	    	OpenPermissionAlertDialog();
	    	backFromSetting = false;
	    }
	}
	
	@Override
	public boolean IsSdkLogin() {
		
		// True only after an SDK login success and before a successful logout.
		return loginState == LoginState.LOGINSUCCESS ? true : false;
	}

	@Override
	public boolean hasSdk() {
		
		return true;
	}

	@Override
	public void showExitDialog() {
	
	}

	/**
	 * Leaving the game logs the user out of the SDK.
	 */
	@Override
	public void onExit(EventArgs arg) {
	
		Logout();
	}

	@Override
	public void onExitCancel(EventArgs arg) {
		
	}

	@Override
	public void onSubmitData(int key, String value) {
		
	}

	/**
	 * Expects args such as {"SkuList":["a","b"]}. It checks Play Services, collects the SKUs,
	 * replaces any earlier helper, then sets up billing asynchronously and queries the inventory.
	 * Each failure step sends "OnInitPayFail" with an "err" field.
	 */
	@Override
	public void onInitPay(String args) {

		if(!checkPlayServices())
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("err", "GOOGLE_SERVICES_UNAVAILABLE");
				UnityPlayer.UnitySendMessage("Main", "OnInitPayFail", json.toString());
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return;
		}
		
		// Declared final so the setup listener below can capture it. A JSON error stops the loop,
		// leaving the list with only the SKUs read so far, or empty.
		final List<String> skus =  new ArrayList<String>();
		
		try
	    {	    
			JSONObject jsonObj = new JSONObject(args);	
			JSONArray array = jsonObj.getJSONArray("SkuList");
			for (int i =0 ; i != array.length(); ++i)
			{				
				skus.add(array.getString(i));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//check helper
		if (mHelper != null) 
		{
			// The old helper is disposed so repeated init calls do not leave two helpers set up; a
			// new one is created even if dispose throws.
			Log.d(TAG,"IAB helper was created, release it ...");
			try
			{
				mHelper.dispose();
			}
			catch(IabAsyncInProgressException e)
			{
				e.printStackTrace();
			}
		}

		Log.d(TAG,"Creating IAB helper.");
		mHelper = new IabHelper(this,"");
		mHelper.enableDebugLogging(true);

		Log.d(TAG,"Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {				
				Log.d(TAG,"Setup finished.");

				if (!result.isSuccess())
				{
					Log.d(TAG,"Problem setting up in-app billing: " + result);
					JSONObject json = new JSONObject();
					try
					{
						json.put("err", result);
						UnityPlayer.UnitySendMessage("Main", "OnInitPayFail", json.toString());
					}catch (JSONException e)
					{
						e.printStackTrace();
					}
					return;
				}

				// Guards against the helper field having been cleared while setup ran.
				if (mHelper == null) return;

				Log.d(TAG,"Setup successful");
				queryInventory(skus);
			}
		});

	}

	/**
	 * Queries owned purchases and details for the given SKUs. On success it stores mInv, which
	 * onPay depends on, and sends {"SkuDetails":[...]} in the order of the SKU list. If another
	 * async operation is running, it only logs and Unity gets no callback.
	 */
	void queryInventory(List<String> skus) 
	{		
		Log.d(TAG,"queryInventory"); 
		try 
		{		
			//非同步查詢庫存
			mHelper.queryInventoryAsync(true, skus,new IabHelper.QueryInventoryFinishedListener() {

				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{
					if (result.isSuccess())
					{
						Log.d(TAG, "queryInventoryAsync success");
						mInv = inv;

						JSONObject json = new JSONObject();
						JSONArray array = new JSONArray();
						try
						{
							for (String sku:skus)
							{
								// Each SkuDetails' string form is parsed back into a JSONObject so
								// the array holds objects, not quoted strings.
								JSONObject skujson = new JSONObject(inv.getSkuDetails(sku).toString());
								array.put(skujson);
							}
							json.put("SkuDetails", array);
							UnityPlayer.UnitySendMessage("Main", "OnInitPaySuccess", json.toString());
						}catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
					else
					{
						Log.d(TAG, "queryInventoryAsync failed");
						JSONObject json = new JSONObject();
						try
						{
							json.put("response",result.getResponse());
							json.put("err", "QUERY_INVENTORY_FAILED");
							UnityPlayer.UnitySendMessage("Main", "OnInitPayFail", json.toString());
						}catch (JSONException e)
						{
							e.printStackTrace();
						}
						return;
					}

				}
			});
		}
		catch (IabAsyncInProgressException e)
		{
			
			Log.d(TAG, "queryInventoryAsync failed");
		}
	}

	/**
	 * Wraps an error code as a JSON string, so makeErrorJson("ITEM_NOT_OWNED") yields
	 * {"err":"ITEM_NOT_OWNED"}. The preset string is returned only if the put throws.
	 */
	private String makeErrorJson(String err)
	{
		String ret = "{ err = \"UNKNOWN\" }";
		JSONObject json = new JSONObject();
		try
			{
				json.put("err", err);
				ret = json.toString();
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
		return ret;
	}

	/**
	 * Expects args with "sku", "type", "extra" and "action", where action is "purchase" or
	 * "consume". It refuses with INVENTORY_NOT_INIT until a successful onInitPay has filled mInv.
	 */
	@Override
	public void onPay(String args) {
		Log.d(TAG,"Start pay:" + args);

		if (mInv == null)
		{
			Log.d(TAG,"inventory not init");

			UnityPlayer.UnitySendMessage("Main", "OnPayCancel",  makeErrorJson("INVENTORY_NOT_INIT"));

			return;
		}

		String sku = "";
		String type = "";
		String extra = "";
		String action = "";
		try
	    {
			// Parsing stops at the first missing key and leaves the later fields as "". For
			// example, without "action" the request falls through to the invalid-action branch and
			// only logs.
			JSONObject mObj = new JSONObject(args);
			sku = mObj.getString("sku");
			type = mObj.getString("type");
			extra = mObj.getString("extra");
			action = mObj.getString("action");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (action.equals("purchase"))
		{
			if (!mInv.hasPurchase(sku))
			{
				Log.d(TAG,"Starting purchase:" + sku);
				try
				{
					// The result comes back through onActivityResult with RC_REQUEST and then
					// reaches mPurchaseFinishedListener.
					mHelper.launchPurchaseFlow(this,sku,type,RC_REQUEST,mPurchaseFinishedListener,extra);
				}
				catch (IabAsyncInProgressException e)
				{
					UnityPlayer.UnitySendMessage("Main", "OnPayCancel", makeErrorJson("ASYNC_PROCESSING"));
				}
			}
			else
			{
				// An SKU already owned is not bought again. The stored purchase is reported with
				// "Continue": true, a flag the fresh-purchase path does not send.
				Log.d(TAG,"Purchase Owned:" + sku);

				Purchase purchase =  mInv.getPurchase(sku);
				JSONObject json = new JSONObject();
				try
				{
					json.put("PurchaseData", purchase.getOriginalJson());
					json.put("DataSignature", purchase.getSignature());
					json.put("Continue", true);
					json.put("Action","purchase");
					UnityPlayer.UnitySendMessage("Main", "OnPaySuccess", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (action.equals("consume"))
		{
			if (mInv.hasPurchase(sku))
			{
				Log.d(TAG,"Starting consumption:" + sku);
				try
				{
					// Consumption result arrives in mConsumeFinishedListener, which also removes
					// the SKU from mInv.
					mHelper.consumeAsync(mInv.getPurchase(sku),mConsumeFinishedListener);
				}
				catch (IabAsyncInProgressException e)
				{
					UnityPlayer.UnitySendMessage("Main", "OnPayCancel", makeErrorJson("ASYNC_PROCESSING"));
				}
			}
			else
			{
				UnityPlayer.UnitySendMessage("Main", "OnPayCancel", makeErrorJson("ITEM_NOT_OWNED"));
			}
		}
		else
		{
			Log.d(TAG,"invalid pay action");
		}


	}

	/**
	 * The state moves to LOGINING before Login is called, so repeated requests during a login are
	 * dropped.
	 */
	@Override
	public void onLogin(EventArgs args) {
		
		if (loginState == LoginState.IDLE)
		{
			loginState = LoginState.LOGINING;
			Login();
		}	
	}

	@Override
	public void onLoginComplete(EventArgs args) {
		
		
	}

	@Override
	public void onAuthResult(EventArgs args) {
		
		
	}

	/**
	 * Returns {"pid":...,"sid":...} only when both invite fields were read from the launch intent;
	 * otherwise it returns an empty string.
	 */
	public String getInvitePlayerInfo() {

		if((invitePlayerId != null) && (inviteServerId !=null))
		{
			JSONObject json = new JSONObject();
			try {
				json.put("pid", invitePlayerId);
				json.put("sid", inviteServerId);
				Log.i(TAG,"getInvitePlayerInfo invitePlayerId : "+invitePlayerId+"inviteServerId : "+inviteServerId);
				return json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Replaced by each onInitPay and disposed in onDestroy; null before the first init.
	 */
	IabHelper mHelper;	
	// Inventory of the queried SKUs and owned purchases
	Inventory mInv = null;

	/**
	 * handleActivityResult matches returning purchase results by this code.
	 */
	static final int RC_REQUEST = 19881; // (arbitrary) request code for the purchase flow

	/**
	 * A failed purchase sends "OnPayCancel" with the billing response code.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
			{
				return; 
			}
			if (result.isFailure()) 
			{
				JSONObject json = new JSONObject();
				try
				{
					json.put("response", result.getResponse());
					UnityPlayer.UnitySendMessage("Main", "OnPayCancel", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
				return;
			}			

			Log.d(TAG, "Purchase successful.");

			// Recording the purchase in mInv lets a later "consume" request find it without a new
			// inventory query.
			mInv.addPurchase(purchase);
			JSONObject json = new JSONObject();
			try
			{
				json.put("PurchaseData", purchase.getOriginalJson());
				json.put("DataSignature", purchase.getSignature());
				json.put("Action", "purchase");
				UnityPlayer.UnitySendMessage("Main", "OnPaySuccess", json.toString());
			}catch (JSONException e)
			{
				e.printStackTrace();
			}			

		}
	}; 

	
	/**
	 * A successful consume sends PurchaseData, DataSignature and Action "consume", while a failure
	 * sends "OnPayCancel" with the response code.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
			{
				return;
			}

			if (result.isSuccess()) 
			{
				// Erasing the SKU means the next "purchase" of it launches a new purchase flow
				// instead of reporting the old one.
				mInv.erasePurchase(purchase.getSku());
				Log.d(TAG, "Consumption successful. Provisioning.");

				JSONObject json = new JSONObject();
				try
				{
					json.put("PurchaseData", purchase.getOriginalJson());
					json.put("DataSignature", purchase.getSignature());
					json.put("Action", "consume");
					UnityPlayer.UnitySendMessage("Main", "OnPaySuccess", json.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			} 
			else 
			{
				JSONObject json = new JSONObject();
				try
				{
					json.put("response", result.getResponse());
					UnityPlayer.UnitySendMessage("Main", "OnPayCancel", json.toString());
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}; 

    /**
     * Logs the message as an error and also shows it to the user in a dialog.
     */
    void complain(String message)
    {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
 
    /**
     * The OK button has a null listener, so pressing it only dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
       
    }
    
  //使用sdk前先進行Play的檢查
    public boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; the update-required case only adds a log
        // line.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                Log.d(TAG,"please udpate your google play service");      
            }

            return false;
        }

        return true;
    }
    
    /**
     * Results are handed to the billing helper first; only those it does not claim reach the
     * superclass. With no helper, the method returns without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
  //取得廣告Id,這裡自動檢查GooglePlay
    public String GetAdvertiseId()
    {
    	// Returns "" when Play Services is missing or any caught exception occurs.
    	// getAdvertisingIdInfo blocks and throws IllegalStateException when called on the main
    	// thread, which also yields "".
    	String advertiseID = "";
    	if(!checkPlayServices())return advertiseID;
    	
    	try
    	{
    		advertiseID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    	} 
		catch (IOException e) 
		{
		}
		catch (GooglePlayServicesNotAvailableException e) 
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesRepairableException e) 
		{
			e.printStackTrace();
		}
    	
    	return advertiseID;
    }
    
  //AppPermission
    ////要求App權限
    /////目前只有需要Write_Extornal_Storage 權限
    public void OpenComfirmBuilder()
    {
    	// Shows, through the handler, the last-step dialog that either ends the app or returns to
    	// the permission alert.
    	Runnable r = new Runnable()
	    {
			@Override
			public void run()
			{
				if(comfirmBuilder == null)
				{		
					CreateComfirmDialog();
				}				
				comfirmBuilder.show();
			}
	    };
	    
	    handler.post(r);
    }

    /**
     * Confirming kills the current process. Cancelling reopens the permission alert, so declining
     * always loops back to a prompt. setCancelable(false) blocks back-press dismissal.
     */
    private void CreateComfirmDialog()
    {
    	comfirmBuilder = new AlertDialog.Builder(context)
		.setTitle("Tips")
	    .setMessage("キャンセルを押すとアプリを終了します。よろしいですか？")
	 
	    // Set up the buttons
	    .setPositiveButton("確認", new DialogInterface.OnClickListener() 
	    { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	//關閉
	            android.os.Process.killProcess(android.os.Process.myPid());
	        }
	    })
	    
	    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() 
	    { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	//開啟權限確認
	        	OpenPermissionAlertDialog();
	        	dialog.dismiss();
	        }
	    }).setCancelable(false);   
    }
    
    /**
     * Below API 23 permissions are granted at install, so only newer systems reach the runtime
     * check.
     */
    public boolean isPermissionGranted(String permission)
    {
    	if(!isMarshmallow())return true;//不是6.0 的話就直接return true
    	
    	if(isGranted(permission))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private boolean isMarshmallow()
    {
    	Log.i(TAG, "当前系统level为"+android.os.Build.VERSION.SDK_INT);
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)// make sure that this api >= 23
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * checkSelfPermission exists only from API 23, so this is reached only through the
     * isMarshmallow guard.
     */
    private boolean isGranted(String permission)
    {
    	int isgranted = context.checkSelfPermission(permission);
    	Log.i(TAG, "checkSelfPermission权限结果为"+isgranted);
    	
    	if(isgranted != PackageManager.PERMISSION_GRANTED)
    	{
    		return false;    		
    	}
    	
    	return true;
    }
    
    /**
     * Nothing happens when the permission is already held. Otherwise it picks the explanation
     * dialog or the system prompt.
     */
    private void RequestPermission(String permission, int requestCode)
    {
       	Log.i(TAG, "开始动态申请权限 ... ");
		if(!isPermissionGranted(permission))
		{
			// Rationale is true after an earlier denial. It is false both on the first ask and
			// after "don't ask again"; in that second case the system returns a denial at once,
			// which onRequestPermissionsResult turns into the settings alert.
			if(shouldShowRequestPermissionRationale(permission))
			{
				Log.i(TAG, "是否需要向用户解释权限 true");
				//如果之前已經詢問過了,顯示說明訊息
				OpenPermissionExplanation();
			}
			else
			{
				Log.i(TAG, "是否需要向用户解释权限 false");
				//詢問系統權限
				String[] permissionString = new String[] {permission};
		        requestPermissions(permissionString, requestCode);
			}
		}
    }

    
    ///處理權限回應
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	Log.i(TAG, "动态申请权限返回 ... ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first result is checked because each request here carries one permission, and
        // the request code is not checked. A denial opens the alert that offers the settings page.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) 
        {
        	Log.i(TAG, "动态申请权限返拒绝 ... ");
        	OpenPermissionAlertDialog();
        }
    }
    
	////說明訊息
	public void OpenPermissionExplanation()
    { 	
    	// Posts the explanation to the handler, building its dialog on first use.
    	Runnable r = new Runnable()
	    {
			@Override
			public void run()
			{
				if(explanationBuilder == null)
				{		
					CreatePermissionExplanationDialog();
				}				
				explanationBuilder.show();
			}
	    };
	    
	    handler.post(r);
    }
	
	/**
	 * Confirming asks the system again with request code 1. Cancelling leads to the exit
	 * confirmation instead.
	 */
	private void CreatePermissionExplanationDialog()
	{
		explanationBuilder  = new AlertDialog.Builder(context)
        .setTitle("Tips")
        .setMessage("ゲームデータの更新と保存をする為、メモリーを読み取る権限の設定を行ってください。")
        
        // Set up the buttons
        .setPositiveButton("確認", new DialogInterface.OnClickListener() 
        { 
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
            	//開啟權限確認
            	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				dialog.dismiss();
            }
        })
        
        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() 
        { 
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            {
            	//開啟確認頁面
            	OpenComfirmBuilder();
            }
        }).setCancelable(false);		
	}
	
	 ////提醒頁面
    public void OpenPermissionAlertDialog()
    {    	
    	// Keeps the dialog it shows in permissionDialog so onResume can close it once the
    	// permission is granted.
    	Runnable r = new Runnable()
	    {
			@Override
			public void run()
			{
				if(permissionAlertBuilder == null)
				{		
					CreatePermissionAlertDialog();
				}				
				permissionDialog = permissionAlertBuilder.show();
			}
	    };
	    
	    handler.post(r);
    }
    
    /**
     * Confirming leaves for the settings page; cancelling opens the exit confirmation.
     */
    private void CreatePermissionAlertDialog()
    {
    	permissionAlertBuilder = new AlertDialog.Builder(context)
		.setTitle("Tips")
	    .setMessage("ゲームデータの更新と保存をする為、メモリーを読み取る権限の設定を行ってください。設定に移動しますか？")
	 
	    // Set up the buttons
	    .setPositiveButton("確認", new DialogInterface.OnClickListener() 
	    { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) 
	        {	        	
	        	//跳轉到設定
	        	JumpToSettingPage();
	        }
	    })
	    
	    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() 
	    { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	//開啟確認頁面
	        	OpenComfirmBuilder();
	        }
	    }).setCancelable(false);
    }
    
    /////跳轉到設置，並且設置旗標
    public void JumpToSettingPage()
    {
    	// Opens this app's details page in system settings.
    	Log.i(TAG, "跳转到设置界面 ... ");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        
        try
        {
        	// Set before startActivity so the onResume after the return reopens the alert unless
        	// the permission was granted. If the start throws, the flag stays set and the next
        	// onResume shows the alert anyway.
        	backFromSetting = true;
        	this.startActivity(intent);	
        }
        catch(Exception e)
        {	
        	e.printStackTrace();
        }
	}
}
