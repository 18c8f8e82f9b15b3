/*
 * Connects a Unity game to in-app billing through IabHelper. Unity calls the public instance
 * methods, which only post command codes to mCommandHandler, so the billing work runs later on
 * that handler's thread. IabHelper answers through the static listeners, which build
 * length-prefixed strings and send them to the Unity object named by UNITY_OBJECT_NAME through its
 * CallFromIAP method. Static fields hold the shared state: the helper, this activity, the last
 * Purchase, the orders awaiting consumption and the skus of a pending detail query.
 * CreateInAppBilling has to run before the purchase, product-list and finish commands, because
 * each of them dereferences mHelper.
 */
package com.ixvano.cb.game.mv.summonrevolucia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;

import com.ixvano.cb.game.mv.summonrevolucia.util.CryptoMan;
import com.ixvano.cb.game.mv.summonrevolucia.util.IabHelper;
import com.ixvano.cb.game.mv.summonrevolucia.util.IabResult;
import com.ixvano.cb.game.mv.summonrevolucia.util.Inventory;
import com.ixvano.cb.game.mv.summonrevolucia.util.Purchase;
import com.ixvano.cb.game.mv.summonrevolucia.util.SkuDetails;
import com.ixvano.cb.game.mv.summonrevolucia.util.UtilAPIEnums;
import com.ixvano.cb.game.mv.summonrevolucia.util.UtilMvLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.gallator.uuid.mvUUID;

public class SRevoActivity extends UnityPlayerNativeActivity {
    

// Debug tag, for logging
public static final String TAG = "SRevoActivity";

public static final int BILLING_ACCOUNT_IS_DEBUG = 1;



// SKU for our product
 String SKU_PREMIUM = "android.test.purchased";

/**
 * Context of the current billing request. OnInAppBilling sets it from the purchase command (-1,
 * eAPI_ShopCharge), and the inventory listeners set it to -1 and eAPI_Login before they report a
 * purchase they found.
 */
static int _msg_id;
static UtilAPIEnums _api_id;

/**
 * Int codes returned by OnInAppBilling and onGetProductInfoList. Zero means the request was
 * started and negative values are failures.
 */
public static final int BILLING_COMMON_RESULT_SUCCESS = 0;
public static final int BILLING_COMMON_RESULT_CONNECTION_ERROR = -1;
public static final int BILLING_COMMON_RESULT_ERROR = -2;
public static final int BILLING_COMMON_RESULT_CANCELED = -3;
public static final int BILLING_COMMON_RESULT_CANNOT_CONNECT = -4;
public static final int BILLING_COMMON_RESULT_CANNOT_PURCHASE = -5;

/**
 * Codes that open each message sent to CallFromIAP. S000 carries purchase data, S001 carries the
 * product list, and E100 and E008 arrive alone.
 */
public static final String STR_RESULT_S000_SUCCESS = "S000";
public static final String STR_RESULT_S001_SUCCESS = "S001";
public static final String STR_RESULT_E007_INVALID_PRODUCT_ID = "E007";
public static final String STR_RESULT_E008_STORE_ERROR = "E008";
public static final String STR_RESULT_E100_CANCELED = "E100";

 /**
  * Messages go to this default name until CreateInAppBilling stores the name Unity passes.
  */
 private static String UNITY_OBJECT_NAME = "UnityGameObjectName";

 /**
  * Last Purchase seen. The purchase, inventory and consume listeners write it, and
  * SetInAppBillingResultData, onConsume and the getters below read it.
  */
 private static Purchase purchased_result = null;
/**
 * OnInAppBilling overwrites this with the requested sku, and the purchase listener only reports a
 * purchase whose sku equals it.
 */
static String SKU_GAS = "android.test.purchased";

/**
 * Order id to sku for each purchase reported to Unity but not yet consumed. The purchase listener
 * adds entries and the consume listener removes them.
 */
private static HashMap<String, String> mOrderMap = new HashMap<String, String>();
/**
 * Pending order chosen by activateLeftTransaction. mGotTargetInventoryListener only reports a
 * purchase that matches both the order id and the sku.
 */
private static String strLeftTransaction_OrderId = "";
private static String strLeftTransaction_Sku = "";
/**
 * Skus of the latest GetProductInfoList request. Each request clears and refills the list, and
 * mGotProductInfoListener clears it once the answer arrives.
 */
private static List<String> mAdditionalSkuList = new ArrayList<String>();

// (arbitrary) request code for the purchase flow
static final int RC_REQUEST = 12345;
/**
 * Request codes for externalApllicationAccess. Each one also selects how the URI is built.
 */
static final int INTENT_TYPE_GOOGLEPLAY_SEARCH  = 10001;
static final int INTENT_TYPE_GOOGLEPLAY_DETAIL  = 10002;
static final int INTENT_TYPE_BROWSER            = 10004;

// The helper object
static IabHelper mHelper = null;
/**
 * A no-argument Handler binds to the Looper of the thread that initializes this class. alert and
 * activateLeftTransaction post their work through it.
 */
public static final Handler mHandler = new Handler();
/**
 * Application context, set in onCreate and cleared in onDestroy.
 */
public static Context m_staticContext = null;

/**
 * Created in onCreate, which runs on the main thread, so queued commands run there whatever thread
 * Unity calls from. A public command method called before onCreate throws NullPointerException.
 */
private Handler mCommandHandler = null;
/**
 * The what codes of command messages, dispatched in handleMessage.
 */
private final static int COMMAND_EVENT_CREATE_BILLING = 1;
private final static int COMMAND_EVENT_START_PURCHASE = 2;
private final static int COMMAND_EVENT_FINISH_TRANSACTION = 3;
private final static int COMMAND_EVENT_DESTROY = 4;
private final static int COMMAND_EVENT_GET_PRODUCT_INFO_LIST = 5;

// Activity
private static SRevoActivity mSRevoActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The activity and the application context are stored before anything else. The static
    	// billing methods and the dialogs depend on mSRevoActivity.
    	mSRevoActivity = this;    
    	m_staticContext = this.getApplicationContext();
		/* UUIDライブラリ初期化 */
		mvUUID.SetContext(m_staticContext);

        UtilMvLog.d(TAG, "SRevoActivity#OnCreate() Start!");
        
        mCommandHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                // The purchase path always uses msg_id -1 and eAPI_ShopCharge. The int that
                // OnInAppBilling returns is not used here.
                case COMMAND_EVENT_START_PURCHASE: {
                    String product_key = (String) message.obj;
                    mSRevoActivity.OnInAppBilling(-1, UtilAPIEnums.eAPI_ShopCharge, product_key);
                    break;
                }
                case COMMAND_EVENT_CREATE_BILLING:
                    OnCreateBilling();
                    break;
                case COMMAND_EVENT_FINISH_TRANSACTION:
                    onConsume();
                    break;
                case COMMAND_EVENT_DESTROY:
                    OnDestroyBilling();
                    break;
                // message.obj is the comma-separated sku string from GetProductInfoList.
                case COMMAND_EVENT_GET_PRODUCT_INFO_LIST: {
                    String product_keys = (String) message.obj;
                    onGetProductInfoList(product_keys);
                    break;
                }
                default:
                    break;
                }
            }
        };

        super.onCreate(savedInstanceState);
        
        UtilMvLog.d(TAG, "SRevoActivity#OnCreate() End!");
    }

    /**
     * Returns true without adding items, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	/**
	 * The helper is disposed first, then the order map and the context are dropped, and only then
	 * does the superclass tear down.
	 */
	@Override
	public void onDestroy() {
        OnDestroyBilling();
        mOrderMap = null;
        m_staticContext = null;
		super.onDestroy();
	}

    /**
     * The name is stored right away rather than inside the queued command, so every later
     * CallFromIAP message goes to this object.
     */
    public void CreateInAppBilling(String GameObjectName) {
        UNITY_OBJECT_NAME = GameObjectName;

        UtilMvLog.d(TAG, "GameObjectName : " + UNITY_OBJECT_NAME);
        mCommandHandler.sendMessage(Message.obtain(mCommandHandler, COMMAND_EVENT_CREATE_BILLING, null));
    }

    /**
     * The product key goes to the handler as message.obj, and the handler passes it to
     * OnInAppBilling.
     */
    public void StartPurchase(String product_key) {
        UtilMvLog.d(TAG, "StartPurchase : " + product_key);

        mCommandHandler.sendMessage(Message.obtain(mCommandHandler, COMMAND_EVENT_START_PURCHASE, product_key));
    }
    
    /**
     * Only queues the request. The result reaches Unity later as an S001 message.
     */
    public void GetProductInfoList(String product_key) {
        UtilMvLog.d(TAG, "GetProductInfoList : " + product_key);

        mCommandHandler.sendMessage(Message.obtain(mCommandHandler, COMMAND_EVENT_GET_PRODUCT_INFO_LIST, product_key));
        
    }
    
    /**
     * The id is only logged. The handler's onConsume consumes whatever purchased_result holds when
     * the message runs.
     */
    public void FinishTransaction(String transaction_id) {
        UtilMvLog.d(TAG, "FinishTransaction : " + transaction_id);

        mCommandHandler.sendMessage(Message.obtain(mCommandHandler, COMMAND_EVENT_FINISH_TRANSACTION, transaction_id));

    }

    /**
     * Queued like the other commands, so it runs after any commands queued before it.
     */
    public void DestroyInAppBilling() {

        UtilMvLog.d(TAG, "DestroyInAppBilling");
        mCommandHandler.sendMessage(Message.obtain(mCommandHandler, COMMAND_EVENT_DESTROY, null));
    }

    /**
     * Sends msg unchanged, for results that are a bare code such as E100 or E008.
     */
    public static void UnityCallWithString(final String msg) {
    			UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "CallFromIAP", msg);
    }

    /**
     * Joins code and payload with a colon. For example, S001 with an empty list gives "S001:".
     */
    public static void UnityCallWithPurchaseInfo(String str_result, String info) {
        String _msg = str_result + ":"+ info;

    	UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "CallFromIAP", _msg);
    }
    
    /**
     * Reports purchased_result as sku, signature and receipt, each after its six-digit zero-padded
     * length. The receipt is purchased_result.toString() from its first "{". A sku "gem" with a
     * 344-character signature gives "000003:gem:000344:<signature>:<receipt length>:{...}". A null
     * purchased_result, or a toString without "{" (indexOf returns -1, so substring throws), sends
     * only E008.
     */
    public static void SetInAppBillingResultData(int msg_id, int api_id) {
        try {
            final String _purchase_info = purchased_result.toString().substring(purchased_result.toString().indexOf("{"));
            final String _pkey_len = String.format("%1$06d", purchased_result.getSku().length());
            final String _tran_len = String.format("%1$06d", purchased_result.getSignature().length());
            final String _receipt_len = String.format("%1$06d", _purchase_info.length());

            String _msg = _pkey_len + ":" + purchased_result.getSku() + ":" + _tran_len +":" + purchased_result.getSignature() + ":" + _receipt_len + ":" + _purchase_info;
            
            UnityCallWithPurchaseInfo(STR_RESULT_S000_SUCCESS, _msg);
        } catch(Exception e) {
            UnityCallWithString(STR_RESULT_E008_STORE_ERROR);
        }
    }

    /**
     * Turns the constant below into the key string for IabHelper, creates the helper and starts
     * its asynchronous setup. If setup succeeds, the inventory is queried so that owned purchases
     * reach Unity as S000 messages. Exceptions thrown while decoding are caught, and Release still
     * runs in the finally block.
     */
    public static void OnCreateBilling() {

        String base64EncodedPublicKey = "";
        CryptoMan _crypto = null;
        try {
            _crypto = new CryptoMan();
            _crypto.InitMan();
            
            String strEnc = "51146113fc8cf0b966976bad87923fee3ee7e9ac5f068bd2984f37625db318d57eb985833293232764d3b9204926aeeea50da6e05672322d6aa269edea54e0dbef9f62eff4f9b7df77968ab382539cdf244d8a5641c689cb5df86560433d3777e7cd71ccf90d754bfc1871315c38f60321cef0d6e8874b215e12c40032f5f11b467122d6bc11d5d4c88084a9756c179b21d3cc3bdf77ec98b6379e69bdb0d0cf7465fbec757f49c348dba5783e3cf587ef4f6138ebd7ab6493606babc0b730f40cc39e4f1073845fe7729fe22cfa5d7ea1987f5c841c44df07eda6400820b84d7fbb45d49cfbe2b59adfca1a3cffd7023428e7e4999bc40d93f629e48ca4655d5264549816a46c2838f3b4b55e6248835631af928748be33e09e382c0bbe2cd24407a2cf7983b489d59ff624642f04425e494afe8c154a95d57d732bfe9add9214891c17b6a23c53de46ae42fdd5ce76d826e8331d6e6ba4c73494f4f9ad7a99371cc7d50e2a41d5252fbb7ed90be0b1c96d4025bd76b7b41de5d314b7559fda7834f1a6eb422da2fbd1da78029a95adea03c9187ce2d168b9bae39eb28e17f1";
            // string_to_byte converts the constant to bytes and decode3 transforms them. The
            // result becomes a String in the platform default charset.
            byte[] _byte_envpubkey = _crypto.string_to_byte(strEnc);
            byte[] dec_pubkey = _crypto.decode3(_byte_envpubkey);
            base64EncodedPublicKey = new String(dec_pubkey);
            
            
    	} catch(Exception e){
           
    	}finally{
    		try {
    	        if(_crypto != null){
    	        	_crypto.Release();
    	        }
    		}catch(Exception e){}
    	}
        
        // These guards throw from the handler's thread before mHelper is assigned, so no helper is
        // created.
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException(
            "Please put your app's public key in MainActivity.java. See README.");
        if (mSRevoActivity.getPackageName().startsWith("com.example"))throw new RuntimeException(
            "Please change the sample's package name! See README.");

                
        // Create the helper, passing it our context and the public key to verify signatures with
        UtilMvLog.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mSRevoActivity, base64EncodedPublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        UtilMvLog.d(TAG, "Starting setup.");
        // Setup finishes later. On failure complain logs the result and shows a dialog, and no
        // inventory query is made.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                UtilMvLog.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                
                UtilMvLog.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

	// Listener that's called when we finish querying the inventory
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // Reports every sku in mHelper.purchasedSkus that the inventory owns, one S000 message
	    // each. Each one overwrites purchased_result, so after two owned purchases only the second
	    // is left for onConsume.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        UtilMvLog.d(TAG, "Query inventory finished.");
	
	        // Is it a failure?
	        if (result.isFailure()) {
	            UtilMvLog.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }
	
	        UtilMvLog.d(TAG, "Query inventory was successful.");
	        
	        for (int i = 0; i < mHelper.purchasedSkus.size(); i++){
		        if(inventory.hasPurchase(mHelper.purchasedSkus.get(i))){
			        _msg_id = -1;
			        _api_id = UtilAPIEnums.eAPI_Login;
			        purchased_result = inventory.getPurchase(mHelper.purchasedSkus.get(i));
	
			        // SDK側に登録されたマネジャー/メソッドに結果返却
			        SetInAppBillingResultData(_msg_id, _api_id.ordinal());
		        }
	        }
	
	    }
	};

	// このアプリが実行されて起動した際に、すでに決済済みで未検証の情報があるか
	static IabHelper.QueryInventoryFinishedListener mGotTargetInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // Reports only the owned purchase whose order id and sku match the strLeftTransaction
	    // fields, then stops the loop. If nothing matches, Unity receives no message.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        UtilMvLog.d(TAG, "Query inventory finished.");
	
	        // Is it a failure?
	        if (result.isFailure()) {
	            UtilMvLog.d(TAG, "Failed to query inventory: " + result);
	            return;
	        }
	
	        UtilMvLog.d(TAG, "Query inventory was successful.");
	        
		        for (int i = 0; i < mHelper.purchasedSkus.size(); i++){
			        if(inventory.hasPurchase(mHelper.purchasedSkus.get(i))){
			            _msg_id = -1;
			            _api_id = UtilAPIEnums.eAPI_Login;
			            
			            Purchase _purchase = inventory.getPurchase(mHelper.purchasedSkus.get(i));
			            String _order_id = _purchase.getOrderId();
			            String _payload = _purchase.getToken();
			            String _Sku = _purchase.getSku();
			            
			            if(_order_id.equals(strLeftTransaction_OrderId) && _Sku.equals(strLeftTransaction_Sku)){
			                purchased_result = _purchase;

			                UtilMvLog.d("Transaction", "Activate ; " + _purchase.getOrderId() + " : " + _Sku);
			                
			                UtilMvLog.d(TAG, "Purchase: getDeveloperPayload = " + _purchase.getDeveloperPayload());
			                UtilMvLog.d(TAG, "Purchase: getOrderId = " + _purchase.getOrderId());
			                UtilMvLog.d(TAG, "Purchase: getPackageName = " + _purchase.getPackageName());
			                UtilMvLog.d(TAG, "Purchase: getPurchaseState = " + _purchase.getPurchaseState());
			                UtilMvLog.d(TAG, "Purchase: getPurchaseTime = " + _purchase.getPurchaseTime());
			                UtilMvLog.d(TAG, "Purchase: getSignature = " + _purchase.getSignature());
			                UtilMvLog.d(TAG, "Purchase: getSku = " + _purchase.getSku());
			                UtilMvLog.d(TAG, "Purchase: getToken = " + _purchase.getToken());
			                
			                UtilMvLog.d(TAG, "purchase info = " + _purchase.toString().substring(_purchase.toString().indexOf("{")));

			                
			                // SDK側に登録されたマネジャー/メソッドに結果返却
			                SetInAppBillingResultData(_msg_id, _api_id.ordinal());
			                
			                break;
			            }
		            }
	            }
	
	    }
	};
	
	
	
	
	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // On failure, user cancel gives E100. Response 7 also gives E100 but first tries
	    // activateLeftTransaction. If that finds a pending order, nothing is sent now, and only a
	    // later S000 from mGotTargetInventoryListener may follow. On success, only a purchase
	    // whose sku equals SKU_GAS is recorded in mOrderMap and reported as S000.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        UtilMvLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	
	        if (result.isFailure()) {
	            boolean bDoActivate = false;
	            String strResultCode;
	            if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
	                // cancelled by the user
	                strResultCode = STR_RESULT_E100_CANCELED;
	            }else if(result.getResponse() == 7){
	                // item already owned: try to resume the pending transaction
	                strResultCode = STR_RESULT_E100_CANCELED;
	                bDoActivate = true;
	            }else{
	                strResultCode = STR_RESULT_E008_STORE_ERROR;
	                bDoActivate = false;
	            }
	            
	            if(bDoActivate && activateLeftTransaction()){
	                setWaitScreen(false);
	            }else{
	                UnityCallWithString(strResultCode);
	                setWaitScreen(false);
	            }
	            return;
	        }
	
	        
	        if (purchase.getSku().equals(SKU_GAS)) {
	            UtilMvLog.d(TAG, "Consumption finished.");
	            
	            UtilMvLog.d(TAG, "Purchase: getDeveloperPayload = " + purchase.getDeveloperPayload());
                UtilMvLog.d(TAG, "Purchase: getOrderId = " + purchase.getOrderId());
                UtilMvLog.d(TAG, "Purchase: getPackageName = " + purchase.getPackageName());
                UtilMvLog.d(TAG, "Purchase: getPurchaseState = " + purchase.getPurchaseState());
                UtilMvLog.d(TAG, "Purchase: getPurchaseTime = " + purchase.getPurchaseTime());
                UtilMvLog.d(TAG, "Purchase: getSignature = " + purchase.getSignature());
                UtilMvLog.d(TAG, "Purchase: getSku = " + purchase.getSku());
                UtilMvLog.d(TAG, "Purchase: getToken = " + purchase.getToken());
	            
	            purchased_result = purchase;

	            UtilMvLog.d(TAG, "purchase info = " + purchase.toString().substring(purchase.toString().indexOf("{")));
	            
	            // 購入済みデータを保存する
	            addPurchase(purchase.getOrderId(), purchase.getSku());
	            
                // SDK側に登録されたマネジャー/メソッドに結果返却
	            SetInAppBillingResultData(_msg_id, _api_id.ordinal());
	
	        }
	    }
	};
	
	
	
	/**
	 * Called with true and false around the purchase flow. The body is empty, so these calls have
	 * no effect.
	 */
	static void setWaitScreen(boolean b) {
	}
	
	/**
	 * Logs the message, then shows it in a dialog through alert.
	 */
	static void complain(String message) {
		UtilMvLog.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The activity is captured when alert is called, and the dialog is built when mHandler runs
	 * the posted Runnable.
	 */
	static void alert(String message) {
		final Activity _act = mSRevoActivity;
        final String _message = message;
        mHandler.post(new Runnable() {public void run() {
            AlertDialog.Builder bld = new AlertDialog.Builder(_act);
            bld.setMessage(_message);
            bld.setNeutralButton("OK", null);
            UtilMvLog.d(TAG, "Showing alert dialog: " + _message);
            bld.create().show();
        }});
	}


	/**
	 * The purchase listener calls this, so the order stays marked until consumption.
	 */
	static void addPurchase(String PurchaseOrderId, String Sku){
        mOrderMap.put(PurchaseOrderId, Sku);
	}
	
	/**
	 * Called by the consume listener whether or not consumption succeeded.
	 */
	static void removePurchase(String PurchaseOrderId){
        mOrderMap.remove(PurchaseOrderId);
	}
	
	/**
	 * Takes the first key in the map's iteration order, which HashMap does not define, stores it
	 * with its sku as the pending order, and posts an inventory query for
	 * mGotTargetInventoryListener. With {A: gem} it sets "A" and "gem" and returns true. With an
	 * empty map it changes nothing and returns false.
	 */
	static boolean activateLeftTransaction(){
	    Object key = null;

	    boolean bFound = false;
        for(Iterator i = mOrderMap.keySet().iterator(); i.hasNext();){
               key = i.next();
               String _Sku = mOrderMap.get(key);
               
               UtilMvLog.d("Transaction", "Left : " + key + " = " + _Sku);

               strLeftTransaction_OrderId = key.toString();
               strLeftTransaction_Sku = _Sku;
               bFound = true;
               break;
        }
	    
        if(bFound){
            // 再度、Inventoryクエリする
            mHandler.post(new Runnable() {
                public void run() {
                    mHelper.queryInventoryAsync(mGotTargetInventoryListener);
                }});
        }
        

		return bFound;
	}
	
	
	/**
	 * Checks payment and network, stores the sku and request context in the statics the listener
	 * reads, and launches the flow with RC_REQUEST so onActivityResult can pass the result to
	 * mHelper. SUCCESS means only that the flow was launched, because the purchase result arrives
	 * later in mPurchaseFinishedListener.
	 */
	public int OnInAppBilling(int msg_id, UtilAPIEnums apiID, String product_key){
	    
	    UtilMvLog.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
	    
	    UtilMvLog.d(TAG, "this     = " + this);
	    UtilMvLog.d(TAG, "actibity = " + mSRevoActivity);

	    if(!canMakePayments()){
	        
	        return BILLING_COMMON_RESULT_CANNOT_PURCHASE;
	    }
	    if(!canAccessNetwork()){
	        
	        return BILLING_COMMON_RESULT_CONNECTION_ERROR;
	    }
		setWaitScreen(true);
		
		/* パラメータ保持 */
        SKU_GAS = product_key;
		
		_msg_id = msg_id;
		_api_id = apiID;
		
		/* 決済実行 */
		UtilMvLog.d(TAG, "launchPurchaseFlow() : " + SKU_GAS);
		mHelper.launchPurchaseFlow(this, SKU_GAS, RC_REQUEST, mPurchaseFinishedListener);
		
		return BILLING_COMMON_RESULT_SUCCESS;
	}

	/**
	 * Always returns true, so the CANNOT_PURCHASE branch in OnInAppBilling is never taken.
	 */
	static boolean canMakePayments(){
	    
	    
	    return true;
	}
	
	/**
	 * True when an active network exists and is connected, whatever its type. The WIFI and mobile
	 * branches change nothing.
	 */
	boolean canAccessNetwork(){
	    boolean bAvailable = false;
	    
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        
        if (nInfo != null && nInfo.isConnected()) {
            // ネットワーク接続している

            if (nInfo.getTypeName().equals("WIFI")) {
                // Wi-fi
            } else if (nInfo.getTypeName().equals("mobile")) {
                // 携帯のネットワーク
            }

            bAvailable = true;
        } else {
            // ネットワーク接続してない
        }
        
        
	    return bAvailable;
	}
	
	
	
	/**
	 * The superclass gets every result first. Only RC_REQUEST results go to mHelper, and if
	 * mHelper declines one, the superclass receives it a second time. Results with the
	 * externalApllicationAccess codes reach only the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    
		UtilMvLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        if (requestCode == RC_REQUEST) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                UtilMvLog.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
	}
	

    /**
     * Splits on commas without trimming, so "gem, coin" yields "gem" and " coin". An empty string
     * yields one empty sku. The details query runs asynchronously and SUCCESS is returned at once.
     */
    public static int onGetProductInfoList(String product_keys){
        
        UtilMvLog.d(TAG, "GetProductInfoList()");
        UtilMvLog.d(TAG, "actibity = " + mSRevoActivity);

        mAdditionalSkuList.clear();

        String[] strAry = product_keys.split(",");
        for (int i = 0; i < strAry.length; i++){
            String pkey = strAry[i];

            UtilMvLog.d(TAG, "ProductKey #" + i + " : " + pkey);

            mAdditionalSkuList.add(pkey);
        }
        
        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotProductInfoListener);
        
        return BILLING_COMMON_RESULT_SUCCESS;
    }

	
	/**
	 * On failure the list is cleared and Unity receives no message. Entries follow the order of
	 * the requested skus.
	 */
	static IabHelper.QueryInventoryFinishedListener mGotProductInfoListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        UtilMvLog.d(TAG, "Query ProductInfo finished.");

	        // Is it a failure?
	        if (result.isFailure()) {
	            UtilMvLog.d(TAG, "Failed to query products: " + result);
	            mAdditionalSkuList.clear();
	            return;
	        }
	
	        UtilMvLog.d(TAG, "Query ProductInfo was successful.");
	        
	        // SDK側に登録されたマネジャー/メソッドに結果返却
	        // Entries are joined with no separator between them, so the six-digit lengths are the
	        // only delimiters. A sku "gem" priced "120" gives "000003:gem:000003:120". Skus
	        // without details are skipped, and if none match, "S001:" is sent with nothing after
	        // it.
	        String strResultList = "";
	        for (int i = 0; i < mAdditionalSkuList.size(); i++){
	            String _sku = mAdditionalSkuList.get(i);
	            if(inventory.hasDetails(_sku)){
    	            SkuDetails _sku_details = inventory.getSkuDetails(_sku);
    	            String _Sku = _sku_details.getSku();
    	            String _Price = _sku_details.getPrice();

    	            UtilMvLog.d(TAG, "QueryProductInfo: product_key=" + _Sku + "  price=" + _Price);
    	            
    	            String _sku_len = String.format("%1$06d", _Sku.length());
    	            String _price_len = String.format("%1$06d", _Price.length());

    	            String _msg = _sku_len + ":" + _Sku + ":" + _price_len +":" + _Price;
    	            strResultList += _msg;
	            }
	        }
            
            UnityCallWithPurchaseInfo(STR_RESULT_S001_SUCCESS, strResultList);
	        
	        mAdditionalSkuList.clear();
	    }
	};


	/**
	 * Called at the end of the consume listener. Its body is empty.
	 */
	public static void updateUi() {
	    // do nothing
	}
	
	
	/**
	 * The null check means a second call, such as onDestroy after DestroyInAppBilling, skips
	 * dispose and only sets the field to null again.
	 */
	public void OnDestroyBilling(){

		UtilMvLog.d(TAG, "Destroying helper.");
		if (mHelper != null){
			mHelper.dispose();
		}
		mHelper = null;
	}


	/**
	 * Consumes the last stored purchase, not one chosen by id. It needs both mHelper and
	 * purchased_result to be set.
	 */
	public static void onConsume(){
		UtilMvLog.d(TAG, "onConsumption");

        mHelper.consumeAsync(purchased_result, mConsumeFinishedListener);
	}
	
    /**
     * Overwrites purchased_result with the consumed purchase and removes its order from mOrderMap,
     * even when consumption failed. A failure only shows a dialog, and Unity receives no message
     * in either case.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            UtilMvLog.d(TAG, "Consumption finished.");
            
            UtilMvLog.d(TAG, "Purchase: getDeveloperPayload = " + purchase.getDeveloperPayload());
            UtilMvLog.d(TAG, "Purchase: getOrderId = " + purchase.getOrderId());
            UtilMvLog.d(TAG, "Purchase: getPackageName = " + purchase.getPackageName());
            UtilMvLog.d(TAG, "Purchase: getPurchaseState = " + purchase.getPurchaseState());
            UtilMvLog.d(TAG, "Purchase: getPurchaseTime = " + purchase.getPurchaseTime());
            UtilMvLog.d(TAG, "Purchase: getSignature = " + purchase.getSignature());
            UtilMvLog.d(TAG, "Purchase: getSku = " + purchase.getSku());
            UtilMvLog.d(TAG, "Purchase: getToken = " + purchase.getToken());
            
            purchased_result = purchase;

            UtilMvLog.d(TAG, "purchase info = " + purchase.toString().substring(purchase.toString().indexOf("{")));

            // 状態を削除する。
            removePurchase(purchase.getOrderId());

            if (result.isSuccess()) {
                UtilMvLog.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
                complain("Error while consuming: " + result);
            }
            updateUi();
            setWaitScreen(false);
            UtilMvLog.d(TAG, "End consumption flow.");
        }
    };
	
	
    /**
     * Reads purchased_result directly with no try block, so a call made before any purchase is
     * stored throws NullPointerException.
     */
    public static String getPurchaseSignature(){
        return purchased_result.getSignature();
    }

    /**
     * Cut at the first "{", the same cut used for the receipt in SetInAppBillingResultData.
     */
    public static String getPurchaseData(){
        String purchase_info = purchased_result.toString();
        return purchase_info.substring(purchase_info.indexOf("{"));
    }

    public static String getPurchaseProductKey(){
        return purchased_result.getSku();
    }	
	
	

    public static void externalApllicationAccess(int intent_type, String intent_uri)
    {
    	
        String uri_str = null;
    	switch (intent_type){
    	case INTENT_TYPE_GOOGLEPLAY_SEARCH:
    		uri_str = "market://search?q=" + intent_uri;
            
    		break;
    	case INTENT_TYPE_GOOGLEPLAY_DETAIL:
    		uri_str = "market://details?id=" + intent_uri;
    		break;
    	case INTENT_TYPE_BROWSER:
    		uri_str = intent_uri;
    		break;
    	}
    	
    	if(uri_str != null){
        	Uri uri = Uri.parse(uri_str);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	mSRevoActivity.startActivityForResult(intent, intent_type);
    	}
    	else{
    		/* 本処理がきてはいけない */
    	}
    }
    
}
