/*
 * Runs in-app purchases and purchase restoration between two parties: an HTTP backend reached with
 * JSON requests, and the platform's in-app billing service reached through a bound
 * IMarketBillingService. A purchase is a Payment whose PaymentState is advanced by
 * continueProcessing. The steps are /start on the backend, a REQUEST_PURCHASE to the billing
 * service, the signed receipt posted to /bought, then CONFIRM_NOTIFICATIONS, with each outcome
 * reported to Store. Backend replies come back through httpFinished and billing replies arrive as
 * start intents in handleCommand; both set the next state and call continueProcessing again.
 * Billing calls wait as BillingRequest objects in a static FIFO that is drained once the service
 * is bound, while synchronization takes a separate path (/startrestore, RESTORE_TRANSACTIONS,
 * /restore) chosen by the synchronizing and restoring flags.
 */
package com.jallador.m2active.client.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.jallador.m2active.log.AppLog;
import com.jallador.m2active.client.core.AppConfig;
import com.jallador.m2active.client.core.SessionTokenProvider;
import com.jallador.m2active.client.http.ApiRequest;
import com.jallador.m2active.client.http.ApiStructuredRequest;
import com.jallador.m2active.client.http.HttpCallback;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ServiceConnection for the billing binder and its own HttpCallback for every
 * backend request, so both kinds of replies land in this one object.
 */
public class StoreService extends Service implements ServiceConnection, HttpCallback  {

    /**
     * Shared by all instances; it is null until onServiceConnected runs and again after
     * onServiceDisconnected, and addRequest starts a bind whenever it is null.
     */
    private static IMarketBillingService billingService;
    /**
     * FIFO of BillingRequest objects waiting for the billing binder, drained by
     * processPendingRequests; it is static like billingService.
     */
    private static LinkedList pendingRequests = new LinkedList();
    /**
     * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), used by
     * setActivity to look that method up reflectively.
     */
    private static final Class[] intentSenderParamTypes = {IntentSender.class, Intent.class, int.class, int.class, int.class};
    /**
     * Holds the Payment objects and finds them by listener request, product id or request id for
     * httpFinished, PurchaseRequest and handleCommand.
     */
    private final PaymentAdmin paymentRegistry;
    /**
     * Null when setActivity was never called or its lookup failed; PurchaseRequest.execute then
     * sends nothing at all.
     */
    private Method startIntentSenderMethod;
    private android.app.Activity activity = null;
    /**
     * True from synchronize() until a synchronization result is reported; while it is set,
     * httpFinished and handleCommand treat every reply as part of synchronization.
     */
    private boolean synchronizing = false;
    /**
     * Set when /startrestore is sent and cleared when its reply arrives, which lets httpFinished
     * tell that reply apart from the later /restore reply.
     */
    private boolean restoring = false;

    public StoreService() {
        log("StoreService() constructor");

        // PaymentAdmin receives this service at construction, and the final field keeps the same
        // instance for the life of the service object.
        paymentRegistry = new PaymentAdmin(this);
    }
    
    public void synchronize() 
    {
        // The flag is set before the request goes out so that its reply, which comes back through
        // httpFinished, is routed to the synchronization branch.
        synchronizing = true;
        backendSynchronizeStart();
    }

    public static void logError(String message) {
        AppLog.error("PAY", message);
    }

    public static void logError(String message, Throwable e) {
        AppLog.error("PAY", message, e);
    }

    public void log(String message) {
        AppLog.info("PAY", message);
    }

    public void log(String message, Throwable e) {
        AppLog.info("PAY", message, e);
    }

    public String getAuthRealm() {
        return getServiceName();
    }

    public String getServiceName()
    {
        // A null or empty service name throws, so getAuthRealm and every request builder below
        // fail before anything is sent.
        String service = AppConfig.getInstance().getServiceName();
        if (service != null && !service.equals(""))
            return service;
        else
            throw new RuntimeException("Please define service_name in your settings");
    }

    public String getBackendURL()
    {
        return AppConfig.getInstance().getBackendUrl();
    }

    /**
     * Posts service, platform, session token and product id to <backend>/start; httpFinished later
     * finds this payment again through the request stored as its listener.
     */
    private void backendPaymentStart(Payment payment) {
    	final String url = getBackendURL() + "/start";
        ApiStructuredRequest request = new ApiStructuredRequest(url);
        request.realm = getAuthRealm();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("service", getServiceName());
            jsonObject.put("platform", "android");
            jsonObject.put("acit", SessionTokenProvider.getInstance().getToken());
            jsonObject.put("productId", payment.getProductId());
        } catch (JSONException e) {
            // A JSON error ends the attempt as BackendInitError, and continueProcessing then
            // reports code 0 and removes the payment.
            logError("backendPaymentStart JSONObject error", e);
            payment.setState(PaymentState.BackendInitError);
            continueProcessing(payment);
            return;
        }

        log(url + " " + jsonObject.toString());

        request.setBody(jsonObject.toString());
        // All four backend requests in this class use the same settings: one retry, a JSON body
        // and this service as callback.
        request.setRetries(1);
        request.setContentType("application/json");
        request.setCallback(this);
        request.send();

        // The listener and the BackendInitSent state together let httpFinished map the reply to
        // this payment and know it answers /start.
        payment.setListener(request);
        payment.setState(PaymentState.BackendInitSent);
    }

    /**
     * When the binder is already connected, addRequest executes the purchase request
     * synchronously, so PurchaseRequest.execute runs before the state below is set; otherwise
     * execution waits for onServiceConnected.
     */
    private void sendStorePayment(Payment payment) {
        addRequest(new PurchaseRequest(payment.getProductId(),payment.getItemType()));
        payment.setState(PaymentState.StorePaymentRequestSent);
    }


    /**
     * Posts the store receipt to <backend>/bought. The receipt object is serialized before it is
     * put into the body, so the backend gets it as a JSON-encoded string field rather than a
     * nested object, for example the text {"signature":...,"signedData":...}.
     */
    private void reportToBackend(Payment payment) {
    	final String url = getBackendURL() + "/bought";
        ApiStructuredRequest request = new ApiStructuredRequest(url);
        request.realm = getAuthRealm();

        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonReceipt = new JSONObject();
            jsonReceipt.put("signature", payment.getSignature());
            jsonReceipt.put("signedData", payment.getSignedData());
            jsonObject.put("receipt", jsonReceipt.toString());
            jsonObject.put("acit", SessionTokenProvider.getInstance().getToken());
            jsonObject.put("productId", payment.getProductId());
        } catch (JSONException e) {
            logError("reportToBackend JSONObject error", e);
            payment.setState(PaymentState.BackendRegisterError);
            continueProcessing(payment);
            return;
        }

        log(url + " " + jsonObject.toString());

        request.setBody(jsonObject.toString());
        request.setRetries(1);
        request.setContentType("application/json");
        request.setCallback(this);
        request.send();

        payment.setListener(request);
        payment.setState(PaymentState.BackendRegisterSent);
    }
    


    /**
     * Opens a restore at <backend>/startrestore; a 201 reply carries the nonce later sent with
     * RESTORE_TRANSACTIONS. No payment is involved, so no listener is stored.
     */
    private void backendSynchronizeStart() 
    {
    	restoring = true;
    	final String url = getBackendURL() + "/startrestore";
        ApiStructuredRequest request = new ApiStructuredRequest(url);
        request.realm = getAuthRealm();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("service", getServiceName());
            jsonObject.put("platform", "android");
            jsonObject.put("acit", SessionTokenProvider.getInstance().getToken());
        } catch (JSONException e) {
            // Unlike the payment requests, a JSON error here is only logged and the request is
            // still sent with the fields set so far.
            logError("backendSynchronizeStart JSONObject error", e);
        }

        log(url + " " + jsonObject.toString());

        request.setBody(jsonObject.toString());
        request.setRetries(1);
        request.setContentType("application/json");
        request.setCallback(this);
        request.send();
    }


    /**
     * Posts one restored receipt to <backend>/restore. It goes as a one-element purchases array
     * with an empty productId and a JSON-encoded receipt string, plus the nonce, which is -1 when
     * handleCommand could not read it from signedData.
     */
    private void reportSynchronizationToBackend(String signature, String signedData, long nonce) 
    {
    	final String url = getBackendURL() + "/restore";
        ApiStructuredRequest request = new ApiStructuredRequest(url);
        request.realm = getAuthRealm();

        JSONObject jsonObject = new JSONObject();

        try {
        	JSONArray orders = new JSONArray();
        	
        	JSONObject jsonReceipt = new JSONObject();
        	jsonReceipt.put("signature", signature);
            jsonReceipt.put("signedData", signedData);
            
            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("productId", "");
            jsonOrder.put("receipt", jsonReceipt.toString());

            orders.put(jsonOrder);
            
        	jsonObject.put("service", getServiceName());
            jsonObject.put("platform", "android");
            jsonObject.put("acit", SessionTokenProvider.getInstance().getToken());
            jsonObject.put("purchases", orders);
            jsonObject.put("nonce", nonce);
        } catch (JSONException e) {
            logError("reportSynchronizationToBackend JSONObject error", e);
        }

        log(url + " " + jsonObject.toString());

        request.setBody(jsonObject.toString());
        request.setRetries(1);
        request.setContentType("application/json");
        request.setCallback(this);
        request.send();
    }

    
    /**
     * Advances a payment one step according to its current state. Idle and Success states send the
     * next request, error and complete states report to Store, and the three Sent states rewind.
     * Codes passed to notifyPurchaseResult: 0 for init, store and register errors, 1 for a
     * cancelled store payment, 2 for BackendRegisterBackOffError, 3 for BackendRegisterDenied, 4
     * for PaymentComplete.
     */
    private void continueProcessing(Payment payment) {
        switch (payment.getState()) {
            case Idle:
                backendPaymentStart(payment);
                break;
            case BackendInitSuccess:
                sendStorePayment(payment);
                break;
            case BackendInitError:
                Store.getInstance().notifyPurchaseResult(payment.getProductId(), 0);
                paymentRegistry.removePayment(payment);
                break;
            case StorePaymentSuccess:
                reportToBackend(payment);
                break;
            case StorePaymentError:
                if (payment.isCancelled()) {
                	Store.getInstance().notifyPurchaseResult(payment.getProductId(), 1);
                } else {
                	Store.getInstance().notifyPurchaseResult(payment.getProductId(), 0);
                }
                paymentRegistry.removePayment(payment);
                break;
            case BackendRegisterSuccess:
                // The CONFIRM_NOTIFICATIONS request is only queued; the payment moves to
                // PaymentComplete at once, without waiting for that request's response.
                addRequest(new ConfirmNotificationsRequest(payment.getNotificationId()));
                payment.setState(PaymentState.PaymentComplete);
                continueProcessing(payment);
                break;
            // The three register failures report a code but, unlike the init and store failures,
            // do not remove the payment from the registry.
            case BackendRegisterError:
            	Store.getInstance().notifyPurchaseResult(payment.getProductId(), 0);
                break;
            case BackendRegisterDenied:
            	Store.getInstance().notifyPurchaseResult(payment.getProductId(), 3);
                break;
            case BackendRegisterBackOffError:
            	Store.getInstance().notifyPurchaseResult(payment.getProductId(), 2);
                break;
            case PaymentComplete:
                paymentRegistry.removePayment(payment);
                Store.getInstance().notifyPurchaseResult(payment.getProductId(), 4);
                break;
            // A payment still in a Sent state, as when purchase is called again for it, is stepped
            // back to the state before that send and processed again, so the send repeats:
            // BackendInitSent becomes Idle and /start is posted anew.
            case BackendInitSent:
                payment.setState(PaymentState.Idle);
                continueProcessing(payment);
                break;
            // BackendRegisterSent becomes StorePaymentSuccess, which posts /bought again with the
            // stored receipt.
            case BackendRegisterSent:
                payment.setState(PaymentState.StorePaymentSuccess);
                continueProcessing(payment);
                break;
            // StorePaymentRequestSent becomes BackendInitSuccess, which queues another
            // REQUEST_PURCHASE.
            case StorePaymentRequestSent:
                payment.setState(PaymentState.BackendInitSuccess);
                continueProcessing(payment);
                break;
        }
    }

    /**
     * Single callback for all backend requests. The status argument is only logged; every decision
     * uses request.getStatusCode().
     */
    @Override
    public void httpFinished(ApiRequest request, int status) {
    	
    	// While synchronizing, no payment lookup is done; restoring says whether this is the
    	// /startrestore reply or the /restore reply.
    	if (synchronizing)
    	{
    		if (restoring)
    		{
    			restoring = false;
    			log("httpFinished (synchronizeStart) status code = " + Integer.toString(request.getStatusCode()));
    			switch (request.getStatusCode()) {
                // Only 201 Created continues a restore: its body must hold a numeric nonce, which
                // is queued as a RESTORE_TRANSACTIONS request whose outcome is handled in
                // handleCommand.
                case HttpURLConnection.HTTP_CREATED:

                    long nonce = -1;
                    try {
                    	if(request.getBody() != null)
                    	{
                    		JSONObject json = new JSONObject(request.getBody());
                    		nonce = json.getLong("nonce");
                    	}
                    } catch (JSONException e) {
                        logError("httpFinished while SynchronizeStart JSONObject error", e);
                    }

                    // A missing body or an unreadable nonce leaves nonce at -1; then only a log
                    // line is written and synchronizing stays set.
                    if (nonce == -1)
                    	log("No valid synchronize nonce received");
                    else
                    	addRequest(new RestoreTransactionsRequest(nonce));
                    break;

                // Any other status ends synchronization and reports result 0.
                default:
                	synchronizing = false;
                	Store.getInstance().notifySynchronizeResult(0);
                	break;
    			}
    		}
    		else
    		{
    			
    			// This is the /restore reply, so synchronization ends here: 200 reports 1 and any
    			// other status reports 0.
    			synchronizing = false;
    			log("httpFinished (synchronize) status code = " + Integer.toString(request.getStatusCode()));
    			switch (request.getStatusCode()) {
    			case HttpURLConnection.HTTP_OK:
    				Store.getInstance().notifySynchronizeResult(1);
                    break;
    			default:
    				Store.getInstance().notifySynchronizeResult(0);
    				break;
    			}
    		}
    	}
    	else
    	{
    		// The payment is found by the request object stored as its listener in
    		// backendPaymentStart or reportToBackend; a reply that matches no payment is ignored.
    		Payment payment = paymentRegistry.findByListener(request);
    		if (payment == null) {
    			log("httpFinished no payment found for this operation");
    			return;
    		}

    		// The state read here is the one set when the request was sent, BackendInitSent or
    		// BackendRegisterSent. For any other state the status code is not examined and
    		// continueProcessing runs on the unchanged state.
    		PaymentState stateUsed = payment.getState();
    		log("httpFinished status code = " + Integer.toString(request.getStatusCode()) + "  state = " + Payment.stateToName(stateUsed));
    		log("httpFinished status = " + Integer.toString(status));

    		switch (stateUsed) {
    		case BackendInitSent:
    			switch (request.getStatusCode()) {
    			// 200 from /start completes the payment with no store purchase; continueProcessing
    			// then removes it and reports 4.
    			case HttpURLConnection.HTTP_OK:
    			{
    				payment.setState(PaymentState.PaymentComplete);
    				break;
    			}
    			// 201 from /start carries the nonce that signedData from the billing service must
    			// later match in handleCommand; a JSON error sets -1 and fails the init.
    			case HttpURLConnection.HTTP_CREATED: {

    				long nonce = 4;
    				try {
    					if (request.getBody() != null) {
    						JSONObject json = new JSONObject(request.getBody());
    						nonce = json.getLong("nonce");
    					}
    				} catch (JSONException e) {
    					logError("httpFinished JSONObject error", e);
    					nonce = -1;
    				}

    				if (nonce == -1)
    				{
    					log("httpFinished No valid nonce received");
    					payment.setState(PaymentState.BackendInitError);
    				}
    				else
    				{
    					payment.setNonce(nonce);
    					payment.setState(PaymentState.BackendInitSuccess);
    				}

    				break;
    			}
    			// Apart from 999, every remaining status, including 409, 400, 500 and 406, ends as
    			// BackendInitError and is reported as 0.
    			case HttpURLConnection.HTTP_CONFLICT: {
    				payment.setState(PaymentState.BackendInitError);
    				break;
    			}
    			case HttpURLConnection.HTTP_BAD_REQUEST: {
    				payment.setState(PaymentState.BackendInitError);
    				break;
    			}
    			case HttpURLConnection.HTTP_INTERNAL_ERROR: {
    				payment.setState(PaymentState.BackendInitError);
    				break;
    			}

    			// 999 terminates the application
    			case 999:
    			{
    				System.exit(0);
    				break;
    			}
    			case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
    				payment.setState(PaymentState.BackendInitError);
    				break;
    			}


    			default:
    				payment.setState(PaymentState.BackendInitError);

    			}
    			break;

    		case BackendRegisterSent:

    			switch (request.getStatusCode()) {
    			// 200 from /bought moves on to confirming the notification in continueProcessing.
    			case HttpURLConnection.HTTP_OK: {

    				payment.setState(PaymentState.BackendRegisterSuccess);
    				break;

    			}
    			// Failure statuses map to distinct results: 401 to BackendRegisterDenied (code 3),
    			// 500 to BackendRegisterBackOffError (code 2), and 404, 400 or any other status
    			// apart from 999 to BackendRegisterError (code 0).
    			case HttpURLConnection.HTTP_NOT_FOUND: {
    				payment.setState(PaymentState.BackendRegisterError);
    				break;
    			}
    			case HttpURLConnection.HTTP_BAD_REQUEST: {
    				payment.setState(PaymentState.BackendRegisterError);
    				break;
    			}
    			case HttpURLConnection.HTTP_UNAUTHORIZED: {
    				payment.setState(PaymentState.BackendRegisterDenied);
    				break;
    			}
    			case HttpURLConnection.HTTP_INTERNAL_ERROR: {
    				payment.setState(PaymentState.BackendRegisterBackOffError);
    				break;
    			}

    			// 999 terminates the application
    			case 999:
    			{
    				System.exit(0);
    				break;
    			}

    			default:
    				payment.setState(PaymentState.BackendRegisterError);
    			}
    			break;
    		}

    		// Runs after both branches of the state switch, so the new state is acted on at once
    		// within this callback.
    		continueProcessing(payment);
    	}
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives through start commands and direct method calls.
        return null;
    }

    /**
     * Gives an instance created with new, rather than by the system, a base Context, which
     * getPackageName in makeRequestBundle and bindService need; ContextWrapper accepts this only
     * once and a second call throws.
     */
    public void setContext(Context c) {
        attachBaseContext(c);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        log("StoreService service Connected");

        // Converts the raw binder to the billing interface, then runs everything queued while the
        // connection was pending.
        billingService = IMarketBillingService.Stub.asInterface(service);
        processPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log("StoreService service Disconnected");
        // Clearing the reference makes the next addRequest bind again instead of calling a
        // disconnected binder.
        billingService = null;
    }

    /**
     * This must run before a purchase reaches PurchaseRequest.execute, because the activity is the
     * target on which startIntentSender is invoked.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        try {
            this.startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender", intentSenderParamTypes);
        } catch (SecurityException e) {
            this.startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            this.startIntentSenderMethod = null;
        }

    }

    /**
     * Builds a request bundle for the billing service, including the request type.
     *
     * @param type request type (eg. REQUEST_PURCHASE)
     * @return a bundle with the request type set properly.
     */

    protected Bundle makeRequestBundle(String type) {
        // Every billing request carries these three keys, with API_VERSION fixed at 2; the
        // subclasses add NONCE, NOTIFY_IDS, ITEM_ID or ITEM_TYPE.
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", type);
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }


    /**
     * Unit of work held in pendingRequests. Every subclass returns 0L from execute, and
     * processPendingRequests ignores the value.
     */
    abstract class BillingRequest {
        public BillingRequest() {
        }

        public abstract long execute();
    }

    /**
     * Sends RESTORE_TRANSACTIONS with the nonce from the /startrestore reply; the resulting
     * intents are handled by the synchronizing branch of handleCommand.
     */
    class RestoreTransactionsRequest extends BillingRequest {

        private long nonce = -1;

        RestoreTransactionsRequest(long nonce) {
            this.nonce = nonce;
        }

        @Override
        public long execute() {

            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", nonce);

            try {
                Bundle response = billingService.sendBillingRequest(request);
                log("sendBillingRequest(RESTORE_TRANSACTIONS, " + nonce + ")  requestId = " + Long.toString(response.getLong("REQUEST_ID", -1)) +
                        " RESPONSE_CODE = " + resultString(response.getInt("RESPONSE_CODE", -1)));
                // Any RESPONSE_CODE other than 0, including a missing one read as -1, reports a
                // failed synchronization; a RemoteException is only logged.
                if (response.getInt("RESPONSE_CODE", -1) != 0)
                	Store.getInstance().notifySynchronizeResult(0);

            } catch (RemoteException e) {
                log("EXCEPTION sendBillingRequest(RESTORE_TRANSACTIONS, " + nonce + ")", e);
            }
            return 0L;
        }
    }

    /**
     * Acknowledges one notification id; it is queued after a successful /bought and for state
     * changes that match no payment.
     */
    class ConfirmNotificationsRequest extends BillingRequest {

        private String notifyId = null;

        ConfirmNotificationsRequest(String notifyId) {
            this.notifyId = notifyId;
        }

        @Override
        public long execute() {

            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", new String[]{notifyId});

            try {
                Bundle response = billingService.sendBillingRequest(request);
                log("sendBillingRequest(CONFIRM_NOTIFICATIONS, " + notifyId + ")  requestId = " + Long.toString(response.getLong("REQUEST_ID", -1)) +
                        " RESPONSE_CODE = " + resultString(response.getInt("RESPONSE_CODE", -1)));
            } catch (RemoteException e) {
                log("EXCEPTION sendBillingRequest(CONFIRM_NOTIFICATIONS, " + notifyId + ")", e);
            }
            return 0L;
        }
    }

    /**
     * Requests the signed purchase data for one notification under the given nonce; handleCommand
     * compares the nonce in the returned signedData with the payment's nonce.
     */
    class PurchaseInfoRequest extends BillingRequest {

        private long nonce = -1;
        private String notifyId = null;

        PurchaseInfoRequest(long nonce, String notifyId) {
            this.nonce = nonce;
            this.notifyId = notifyId;
        }

        @Override
        public long execute() {

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", new String[]{notifyId});

            try {
                Bundle response = billingService.sendBillingRequest(request);
                log("sendBillingRequest(GET_PURCHASE_INFORMATION, " + notifyId + ")  requestId = " + Long.toString(response.getLong("REQUEST_ID", -1)) +
                        " RESPONSE_CODE = " + resultString(response.getInt("RESPONSE_CODE", -1)));
            } catch (RemoteException e) {
                log("EXCEPTION sendBillingRequest(GET_PURCHASE_INFORMATION, " + notifyId + ")", e);
            }
            return 0L;
        }
    }

    /**
     * Launches the store purchase flow for one product, deriving ITEM_TYPE from itemType.
     */
    class PurchaseRequest extends BillingRequest {

        protected String productId;
        protected int itemType;

        PurchaseRequest(String productId, int itemType) {
            this.productId = productId;
            this.itemType = itemType;
        }

        @Override
        public long execute() {

            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", productId);

            String strItemType = "";

            // 0 maps to subs and both 1 and 2 map to inapp; any other value is logged and sent as
            // an empty ITEM_TYPE.
            switch (itemType)
            {
                case 0:
                    strItemType = "subs";
                    break;
                case 1:
                    strItemType = "inapp";
                    break;
                case 2:
                    strItemType = "inapp";
                    break;
                default:
                    log("invalid item-type: " + Integer.toString(itemType));
            }


            request.putString("ITEM_TYPE", strItemType);

            // Without the reflected startIntentSender method the request is not sent at all and
            // the payment keeps its state.
            if (startIntentSenderMethod != null) {		 
                try {
                    Bundle response = billingService.sendBillingRequest(request);
                    long requestId = response.getLong("REQUEST_ID",-1);

                    log("sendBillingRequest(REQUEST_PURCHASE, " + productId + ")  requestId = " + Long.toString(response.getLong("REQUEST_ID", -1)) +
                            " RESPONSE_CODE = " + resultString(response.getInt("RESPONSE_CODE", -1)));

                    // The payment matched by product id receives the REQUEST_ID, and a later
                    // RECEIVED_RESPONSE_CODE intent finds it with findByRequestId; a missing
                    // REQUEST_ID stores -1.
                    Payment payment = paymentRegistry.findByProductId(productId);
                    payment.setRequestId(requestId);



                    PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
                    

                    // Without a PURCHASE_INTENT nothing can be launched, so the payment fails at
                    // once and is reported with code 0.
                    if (pendingIntent == null) {
                        payment.setState(PaymentState.StorePaymentError);
                        continueProcessing(payment);
                    }
                    else
                    {
                            // The arguments follow intentSenderParamTypes: the sender, an empty
                            // fill-in Intent, and zero for flagsMask, flagsValues and extraFlags.
                            Object[] arguments = {
                                    pendingIntent.getIntentSender(),
                                    new Intent(),
                                    Integer.valueOf(0),
                                    Integer.valueOf(0),
                                    Integer.valueOf(0)};
                            try {
                                startIntentSenderMethod.invoke(activity, arguments);
                            }
                            catch (Exception e) {

                               // A failure to launch is only logged, and the payment's state is
                               // not changed here.
                               log("Error starting PURCHASE_INTENT ", e);
                            }

                    }


                } catch (RemoteException e) {
                    logError("EXCEPTION sendBillingRequest(REQUEST_PURCHASE, " + productId + ")", e);
                }
            }
            return 0L;
        }
    }

    /**
     * Turns a billing response code into a log label. Codes 0 to 6 have names; anything else, such
     * as the -1 read for a missing code, gives RESULT_UNDEFINED.
     */
    private String resultString(int responseCode)
    {
        String returnValue = "RESULT_UNDEFINED";
        switch (responseCode) {
            case 0:
                returnValue = "RESULT_OK";
                break;

            case 1:
                returnValue = "RESULT_USER_CANCELED";
                break;

            case 2:
                returnValue = "RESULT_SERVICE_UNAVAILABLE";
                break;

            case 3:
                returnValue = "RESULT_BILLING_UNAVAILABLE";
                break;

            case 4:
                returnValue = "RESULT_ITEM_UNAVAILABLE";
                break;

            case 5:
                returnValue = "RESULT_DEVELOPER_ERROR";
                break;

            case 6:
                returnValue = "RESULT_ERROR";
                break;

        }
        return returnValue;
    }

    /**
     * Drains the queue in FIFO order. Each request is removed before it runs, so a request queued
     * during execute runs in the nested call that addRequest makes and does not run twice.
     */
    private void processPendingRequests() {
        while (true) {
            BillingRequest request = (BillingRequest) pendingRequests.peek();
            if (request == null) {
                return;
            }
            pendingRequests.remove();

           request.execute();
        }
    }

    /**
     * Calls purchase again for every payment returned by PaymentAdmin.getAllPayments, so each one
     * resumes from its stored state through continueProcessing.
     */
    public void resumePendingPurchases()
    {
        AppLog.debug("PAY", "resumePendingPurchases");
        ArrayList<Payment> payments = PaymentAdmin.getAllPayments();

        for( Payment p : payments) {
            this.purchase(p.getProductId(), p.getItemType());
        }

    }

    public void purchase(String productId, int itemType) {

        AppLog.debug("PAY", "purchase(" + productId + ", " + Integer.toString(itemType) + ")");
        // The payment is advanced from whatever state it holds; one in Idle starts with the /start
        // request.
        Payment payment = paymentRegistry.getOrCreatePayment(productId, itemType);
        continueProcessing(payment);
    }

	 
    @Override
	public void onStart(Intent intent, int startId) {
		
		// Older start callback; it and onStartCommand both pass the intent to handleCommand.
		handleCommand(intent,startId);
	}
 
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
		handleCommand(intent,startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Handles billing-service events delivered as start intents, told apart by their action. While
	 * synchronizing, RECEIVED_STATE_CHANGED and RECEIVED_RESPONSE_CODE are handled, and any other
	 * action ends the synchronization with result 0.
	 */
	public void handleCommand(Intent intent, int startId) 
	{
		int index;
		
	    String action = intent.getAction();
	    log("handleCommand startId = " + Integer.toString(startId) + " action = " + action);
	    
	    if (synchronizing)
            {
				if (action.equals("RECEIVED_STATE_CHANGED")) 
		        {
		            long requestId      = intent.getLongExtra("RECEIVED_REQUEST_ID",-1);
		            String signedData   = intent.getStringExtra("RECEIVED_SIGNED_DATA");
		            String signature    = intent.getStringExtra("RECEIVED_SIGNATURE");
		            
		            long nonce = -1;
		            
		            log("synchronizing  RECEIVED_STATE_CHANGED requestId = " + Long.toString(requestId) + " signature = " + signature + "  signedData = " + signedData);

		                // The nonce and the order list are read from signedData only for logging
		                // and for the /restore body; a parse failure leaves nonce at -1, but the
		                // receipt is still posted.
		                if (signedData.length() > 0)
		                {
		                	   try 
		                	    {
		            		        JSONObject json = new JSONObject(signedData);
		            		        nonce = json.getLong("nonce");

		            		        JSONArray items = json.getJSONArray("orders");

		            		        for (index = 0; index < items.length(); index++) 
		            		        {
		            		            JSONObject item = items.getJSONObject(index);
		            		            if (item != null)
		            		            	log("RESTORE productId = " + item.getString("productId"));
		            		        }
		                	    } catch (JSONException e) 
		                	    {
		                	  		        logError("Unable to parse signedData", e);
		                	    }
		                }
		                
		                reportSynchronizationToBackend(signature, signedData, nonce);
		                		                
		        }
		        
		        else if (action.equals("RECEIVED_RESPONSE_CODE")) 
		        {
		        	// A RESPONSE_CODE intent closes synchronization whether or not /restore has
		        	// answered yet; code 0 reports 1 and anything else reports 0.
		        	int responseCode = intent.getExtras().getInt("RECEIVED_RESPONSE_CODE_INDEX");
		        	 
		        	log("RESPONSE_CODE = " + resultString(intent.getExtras().getInt("RECEIVED_RESPONSE_CODE_INDEX")));
		        	 
		        	synchronizing = false;
                	if (responseCode == 0)
                		Store.getInstance().notifySynchronizeResult(1);
                	else
                		Store.getInstance().notifySynchronizeResult(0);
		        }
		        else {synchronizing = false;
		        Store.getInstance().notifySynchronizeResult(0);}
            }
	    else
	    {
    	
			// Outside synchronization, RECEIVED_NOTIFY brings only a notification id; its data is
			// fetched with GET_PURCHASE_INFORMATION using the nonce from the intent, or -1 if that
			// extra is absent.
			if (action.equals("RECEIVED_NOTIFY")) 
		    {
		        String notifyId = intent.getStringExtra("RECEIVED_NOTIFICATION_ID");
		        long nonce      =  intent.getLongExtra("NONCE", -1);

		        log("handleCommand RECEIVED_NOTIFY  notifyId = " + notifyId + " nonce = " + Long.toString(nonce));
		        
		        addRequest(new PurchaseInfoRequest(nonce, notifyId));
		    }
		    else if (action.equals("RECEIVED_STATE_CHANGED")) 
		    {
		        long requestId      = intent.getLongExtra("RECEIVED_REQUEST_ID",-1);
		        String signedData   = intent.getStringExtra("RECEIVED_SIGNED_DATA");
		        String signature    = intent.getStringExtra("RECEIVED_SIGNATURE");

		        log("handleCommand RECEIVED_STATE_CHANGED requestId = " + Long.toString(requestId) + " signature = " + signature + "  signedData = " + signedData);

		        // signedData holds a nonce and an orders array. Each order is matched to a payment
		        // by productId, and the whole signature and signedData pair is stored on every
		        // matched payment.
		        if (signedData.length() > 0)
		        {
		        	try 
		        	{
		        		JSONObject json = new JSONObject(signedData);
		        		long nonce = json.getLong("nonce");

		        		JSONArray items = json.getJSONArray("orders");

		        		for (index = 0; index < items.length(); index++) {
		        			JSONObject item = items.getJSONObject(index);
		        			String notifyId = item.getString("notificationId");
		        			String productId = item.getString("productId");

		        			Payment payment = paymentRegistry.findByProductId(productId);
		        			// An order with no matching payment is acknowledged at once with
		        			// CONFIRM_NOTIFICATIONS and not processed further.
		        			if (payment == null)
		        			{
		        				log("StoreService.handleCommand NO Payment found with productId " + productId);
		        				addRequest(new ConfirmNotificationsRequest(notifyId));
		        			}
		        			else
		        			{
		        				payment.setSignature(signature);
		        				payment.setSignedData(signedData);
		        				payment.setNotificationId(notifyId);

		        				// Only a nonce equal to the one stored from the /start reply
		        				// accepts the receipt. With payment nonce 42 and signedData nonce
		        				// 42, the state becomes StorePaymentSuccess and /bought is posted;
		        				// with signedData nonce 7, GET_PURCHASE_INFORMATION is asked again
		        				// under 42.
		        				if (payment.getNonce() == nonce)
		        				{
		        					log("Right nonce BINGO. nonce = " + Long.toString(nonce));
		        					payment.setState(PaymentState.StorePaymentSuccess);
		        					continueProcessing(payment);
		        				}
		        				else
		        				{
		        					log("Wrong nonce try again. nonce = " + Long.toString(nonce) + " should be " + Long.toString(payment.getNonce()));
		        					addRequest(new PurchaseInfoRequest(payment.getNonce(), notifyId));
		        				}
		        				
		        			}
		        		}
		        	} catch (JSONException e) 
		        	{
		        		// A parse error anywhere stops the loop, so later orders in the same
		        		// signedData are not processed.
		        		log("Unable to parse signedData", e);
		        	}
		        	}
		    }
		    else if (action.equals("RECEIVED_RESPONSE_CODE")) 
		    {
	             long requestId = intent.getLongExtra("RECEIVED_REQUEST_ID", -1);
	             int responseCodeIndex = intent.getIntExtra("RECEIVED_RESPONSE_CODE_INDEX", -1);

                log("StoreService.handleCommand  requestId = " + Long.toString(requestId) + "  responseCodeIndex = " + resultString(responseCodeIndex));
                
                Payment payment = paymentRegistry.findByRequestId(requestId);
                 
                if (payment == null)
                {
                	log("unknown requestId : " + Long.toString(requestId));
                }
                else
                {
		                // 0 leaves the payment waiting for a RECEIVED_STATE_CHANGED with a
		                // matching nonce. 1 marks it cancelled, so continueProcessing reports 1;
		                // every other code, including a missing -1, reports 0.
		                switch (responseCodeIndex) {
		                    case 0:
		                        break;
	
		                    case 1:
		                    	payment.setCancelled(true);
		                    	payment.setState(PaymentState.StorePaymentError);
		                        continueProcessing(payment);
		                        break;
	
		                    default:
		                    	payment.setState(PaymentState.StorePaymentError);
		                        continueProcessing(payment);
		                        break;
		                }
                }
            }
            else
            {
                log("StoreService.handleCommand unhandled action = " + action);
            }
	    }

	}

    /**
     * The request is always queued first. When unbound, this starts a bind and the queue is
     * drained in onServiceConnected; otherwise it is drained now. If the bind fails, the requests
     * stay queued.
     */
    private void addRequest(BillingRequest request) {
        pendingRequests.add(request);
        if (billingService == null) {
            bindToMarketBillingService();
        } else {
            processPendingRequests();
        }
    }

    /**
     * Binds with an explicit package on the intent; the result is only logged, and addRequest
     * ignores the returned boolean.
     */
    private boolean bindToMarketBillingService() {
        try {
            log("StoreService:bindToMarketBillingService binding to Market billing service");
            boolean bindResult = bindService(
                    new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                    this, Context.BIND_AUTO_CREATE);
            
            if (bindResult) {
                return true;
            } else {
                log("Could not bind to Market service.");
                return false;
            }
        } catch (SecurityException e) {
            log("BillingService:bindToMarketBillingService Security exception: ", e);
            return false;
        }
    }

}
