/*
 * Bridges Unity C# calls to the Google Play Billing client. Static entry points go through a
 * lazily created singleton and hand off to private do* methods. Those methods check the connection
 * flag, consult the shared Inventory and start asynchronous billing requests. Results come back on
 * listener callbacks, which fill the Inventory and report to the Unity object named by
 * UNITY_RECEIVER. initialize must supply the Main host before Init builds the client and binds. A
 * successful setup clears serviceDisconnected and picks either the ProductDetails flow or the
 * older SkuDetails flow. An inventory query fans out into four async calls counted down by
 * queryInventoryResponseCount, and Unity gets the combined JSON after the last one answers.
 */
package com.welnerio.mobile.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper class that interfaces our plugin with Unity. Here we catch
 * everything from unity and execute native android code
 */
public class Bridge extends PluginWrapper {

    /**
     * The single shared Bridge, created on the first getInstance call and then reused by every
     * static C# entry point and by initialize.
     */
    private static Bridge instance = null;
    /**
     * Host set by initialize; doInit reads its context and doPurchaseProduct its current activity,
     * so initialize has to run before Init or any purchase.
     */
    private Main mainApp;
    /**
     * Built by doInit; every other do* method dereferences it, so Init must have run before them
     * even though most of them check serviceDisconnected first.
     */
    private BillingClient billingClient;
    /**
     * Starts true and becomes false only when onBillingSetupFinished reports OK; doInit,
     * doUnbindService and a service disconnect set it back to true. While it is true, the request
     * methods log and return without telling Unity.
     */
    private boolean serviceDisconnected = true;
    /**
     * Name of the Unity GameObject that receives every message sent through sendToUnity.
     */
    private static final String UNITY_RECEIVER = "GoogleBillingManager";
    private static final String BILLING_NOT_RUNNING_ERROR = "The billing service is not running or billing is not supported. Aborting.";
    private static final String TAG = Bridge.class.getName();
    // number of async query responses still pending
    private int queryInventoryResponseCount;
    /**
     * Decided once per successful setup by the PRODUCT_DETAILS feature check. It selects the
     * ProductDetails API and Purchase.getProducts keys over the SkuDetails API and
     * Purchase.getSkus keys in queries, purchase launches and both purchase listeners.
     */
    private boolean useNewFlow = false; // true if the product details feature is supported
    //keep track of all the skus user has added (consumable + subs + nonconsumable)
    private final Inventory inventory = new Inventory();

    /**
     * Lazy creation: the first caller creates the instance and later callers get the same object,
     * so state such as the inventory and the client survives across C# calls.
     */
    public static Bridge getInstance() {
        if (instance == null) {
            instance = new Bridge();
        }
        return instance;
    }

    /************************** C# CALLERS *************************************/

    public static void Init(String publicKey) {
        getInstance().doInit(publicKey);
    }

    public static void UnbindService() {
        getInstance().doUnbindService();
    }

    public static boolean AreSubscriptionsSupported() {
        return getInstance().doAreSubscriptionsSupported();
    }

    /**
     * Overload for callers whose array arrives typed as Object[]; it funnels into the String[]
     * version after converting each element.
     */
    public static void QueryInventory(final Object[] skus) {
        getInstance().doQueryInventory(skus);
    }

    public static void QueryInventory(final String[] skus) {
        getInstance().doQueryInventory(skus);
    }

    /**
     * Synchronous: returns the purchases the Inventory holds right now as a JSON array string,
     * without contacting the billing service.
     */
    public static String GetPurchaseHistory() {
        return getInstance().doGetAllPurchasesAsJson();
    }

    public static void PurchaseProduct(final String sku) {
        getInstance().doPurchaseProduct(sku);
    }

    public static void ConsumeProduct(final String sku) {
        getInstance().doConsumeProduct(sku);
    }

    public static void AcknowledgePurchase(final String sku) {
        getInstance().doAcknowledgePurchase(sku);
    }

    @Override
    public void initialize(final Main mainApp) {
        // Only stores the host; no billing work starts here, so Init must follow before any other
        // call does something.
        this.mainApp = mainApp;
    }

    /**
     * Builds a fresh client wired to purchasesUpdatedListener with pending purchases enabled, then
     * binds. The flag is forced to true first so calls made before onBillingSetupFinished reports
     * OK are refused rather than sent to a client that isn't ready.
     */
    private void doInit(String publicKey) {
        //on the first call we don't know
        //the state of the service so we need to set first a flag to avoid calling the container
        serviceDisconnected = true;
        billingClient =
                BillingClient.newBuilder(mainApp.getCurrentContext())
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
        connectBillingService();
    }

    private void doUnbindService() {
        // Ends the connection and marks the service down, so later requests stop at the flag check
        // instead of using the closed client.
        billingClient.endConnection();
        serviceDisconnected = true;
    }

    private boolean doAreSubscriptionsSupported() {
        // No client call is made while disconnected, so Unity sees false both when the service is
        // down and when subscriptions are unsupported.
        if (serviceDisconnected) {
            Log.i(TAG, BILLING_NOT_RUNNING_ERROR);
            return false;
        }
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Each element is turned into a String with toString; the resulting array then goes through
     * the same checks and queries as the String[] overload.
     */
    private void doQueryInventory(final Object[] skus) {
        if (Constants.DEBUG) Log.d(TAG, "queryInventory, skus: " + skus);

        String[] skuArray = new String[skus.length];
        for (int i = 0; i < skus.length; i++) {
            skuArray[i] = skus[i].toString();
        }
        doQueryInventory(skuArray);
    }

    private void doQueryInventory(final String[] skus) {
        if (Constants.DEBUG) Log.d(TAG, "queryInventory, skus: " + String.join(",", skus));

        // Returns with only a log line and no Unity message, so a query issued before
        // billingSupported arrives produces no callback.
        if (serviceDisconnected) {
            Log.i(TAG, BILLING_NOT_RUNNING_ERROR);
            return;
        }

        //we need to call 4 async operations here
        //1 - query inapp skus
        //2 - query subscription skus
        //3 and 4 - query inapp and subscription purchases
        //unity is notified once all of them have answered
        queryInventoryResponseCount = 4;

        // New flow: each SKU is requested twice, once as INAPP and once as SUBS, because the
        // caller passes one mixed list without types. Each response then adds whatever details the
        // library returns for that type.
        if (useNewFlow) {
            //1 - query inapps
            ArrayList<QueryProductDetailsParams.Product> inappProducts =
                    new ArrayList<>(skus.length);
            for (String sku : skus) {
                QueryProductDetailsParams.Product productRequest =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                inappProducts.add(productRequest);
            }
            QueryProductDetailsParams inappProductDetailsQueryParams =
                    QueryProductDetailsParams.newBuilder().setProductList(inappProducts).build();
            //2 - query subscriptions
            ArrayList<QueryProductDetailsParams.Product> subsProducts =
                    new ArrayList<>(skus.length);
            for (String sku : skus) {
                QueryProductDetailsParams.Product productRequest =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                subsProducts.add(productRequest);
            }
            QueryProductDetailsParams subsProductDetailsQueryParams =
                    QueryProductDetailsParams.newBuilder().setProductList(subsProducts).build();
            // Both detail queries share productsListener and both purchase queries share
            // purchaseListener. Each of these callbacks calls queryInventoryOperationCompleted
            // once, which is what the count of four set above relies on.
            billingClient.queryProductDetailsAsync(
                    inappProductDetailsQueryParams, productsListener);
            billingClient.queryProductDetailsAsync(subsProductDetailsQueryParams, productsListener);
            //3 and 4
            QueryPurchasesParams inappQueryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            QueryPurchasesParams subsQueryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
            // Purchase queries go by type only, not by SKU, so every owned INAPP and SUBS purchase
            // is stored, including those for SKUs not in the list.
            billingClient.queryPurchasesAsync(inappQueryPurchasesParams, purchaseListener);
            billingClient.queryPurchasesAsync(subsQueryPurchasesParams, purchaseListener);
            // Returning here keeps the legacy queries below from also running, which would produce
            // six callbacks against a count of four.
            return;
        }
        // Legacy flow: the same four requests through the SkuDetails API, with subscriptions
        // queried first and then in-app products.
        List<String> skuList = Arrays.asList(skus);
        //1
        SkuDetailsParams.Builder skuSubsDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuSubsDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(skuSubsDetailsParamsBuilder.build(), skuListener);
        //2
        SkuDetailsParams.Builder skuInappDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuInappDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuInappDetailsParamsBuilder.build(), skuListener);
        //3 and 4
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchaseListener);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseListener);
    }

    private String doGetAllPurchasesAsJson() {
        return inventory.getAllPurchasesAsJson().toString();
    }

    /**
     * Opens the Play purchase UI for a SKU whose details an earlier QueryInventory stored. The
     * outcome arrives later in purchasesUpdatedListener, not from this method.
     */
    private void doPurchaseProduct(final String sku) {
        if (Constants.DEBUG) Log.d(TAG, "purchaseProduct: " + sku);

        if (serviceDisconnected) {
            Log.i(TAG, BILLING_NOT_RUNNING_ERROR);
            return;
        }

        // bypass sku check in case of debug/test
        if (!sku.startsWith("android.test") && !inventory.hasDetails(sku)) {
            // Unknown SKUs are reported as purchaseFailed with a JSON payload holding result and
            // response, the same shape the purchases listener sends on errors.
            try {
                final JSONObject payload = new JSONObject();
                payload.put("result", "developer error. Sku does not exist in the Inventory");
                payload.put("response", -666); // not meaningful
                sendToUnity("purchaseFailed", payload.toString());
            } catch (JSONException e) {
                Log.i(TAG, "failed to create JSON packet: " + e.getMessage());
            }
            return;
        }

        int responseCode;
        BillingResult result;
        if (useNewFlow) {
            // In this flow the stored original was added through addSkuDetails(ProductDetails), so
            // the cast matches what productsListener stored.
            ProductDetails thisSku = (ProductDetails) inventory.getSkuDetails(sku).original;
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder();
            productDetailsParams.setProductDetails(thisSku);
            // Subscriptions need an offer token in the flow params; the first offer the library
            // lists is always taken, so which offer is bought depends on that order.
            if (thisSku.getProductType().equals(BillingClient.ProductType.SUBS)) {
                String offerToken =
                        thisSku.getSubscriptionOfferDetails().get(0).getOfferToken();
                productDetailsParams.setOfferToken(offerToken);
            }
            productDetailsParamsList.add(productDetailsParams.build());
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
            // The launch result only tells whether the UI could be shown; it is logged and not
            // sent to Unity.
            result = billingClient.launchBillingFlow(mainApp.getCurrentActivity(), billingFlowParams);
            responseCode = result.getResponseCode();
            Log.i(TAG, "--------------- purchaseProduct Activity launch responseCode: " + responseCode);
            return;
        }
        // Legacy flow: the original stored by skuListener is a SkuDetails, passed straight to the
        // flow params.
        SkuDetails thisSku = (SkuDetails) inventory.getSkuDetails(sku).original;
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(thisSku).build();
        result = billingClient.launchBillingFlow(mainApp.getCurrentActivity(), flowParams);
        responseCode = result.getResponseCode();
        Log.i(TAG, "--------------- purchaseProduct Activity launch responseCode: " + responseCode);
    }

    /**
     * Consumes the stored purchase by its token. On success it removes the purchase from the
     * Inventory, so the product can be bought again. It then sends the purchase JSON captured
     * before the removal.
     */
    private void doConsumeProduct(final String sku) {
        if (Constants.DEBUG) Log.d(TAG, "consumeProduct: " + sku);

        if (serviceDisconnected) {
            Log.i(TAG, BILLING_NOT_RUNNING_ERROR);
            return;
        }

        // Only purchases already stored by a query or by the purchases listener can be consumed;
        // this failure message is plain text, not JSON.
        if (!inventory.hasPurchase(sku)) {
            sendToUnity("consumePurchaseFailed", "sku does not have a purchase in the inventory");
            return;
        }
        // Held in a final local so the async callback can still build its JSON after erasePurchase
        // has removed the entry from the map.
        final Purchase thisPurchase = inventory.getPurchase(sku);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(thisPurchase.getPurchaseToken()).build();
        ConsumeResponseListener onConsumeListener =
                (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        inventory.erasePurchase(sku);
                        sendToUnity(
                                "consumePurchaseSucceeded",
                                inventory.getPurchaseAsJson(thisPurchase).toString());
                    } else {
                        // The failure text is the purchase's first SKU, a colon and the library's
                        // debug message.
                        sendToUnity(
                                "consumePurchaseFailed",
                                thisPurchase.getSkus().get(0)
                                        + ": "
                                        + billingResult.getDebugMessage());
                    }
                };
        billingClient.consumeAsync(consumeParams, onConsumeListener);
    }

    /**
     * Acknowledges a completed purchase by its token. If the purchase is not in the Inventory,
     * Unity gets acknowledgePurchaseFailed. If it is pending or already acknowledged, the method
     * returns without any Unity message.
     */
    private void doAcknowledgePurchase(final String sku) {
        if (Constants.DEBUG) Log.d(TAG, "acknowledgePurchase: " + sku);
        if (serviceDisconnected) {
            Log.i(TAG, BILLING_NOT_RUNNING_ERROR);
            return;
        }

        if (!inventory.hasPurchase(sku)) {
            sendToUnity("acknowledgePurchaseFailed", "sku does not have a purchase in the inventory");
            return;
        }
        final Purchase thisPurchase = inventory.getPurchase(sku);
        // A pending purchase returns here silently; a later call after the state has turned
        // PURCHASED in the Inventory is needed to acknowledge it.
        if (thisPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return; // only acknowledge if purchased successfully
        }
        if (thisPurchase.isAcknowledged()) {
            return; // else acknowledgePurchase call returns error
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(thisPurchase.getPurchaseToken())
                        .build();

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the acknowledge operation.
                        inventory.erasePurchase(sku);
                        sendToUnity(
                                "acknowledgePurchaseSucceeded",
                                inventory.getPurchaseAsJson(thisPurchase).toString());
                    } else {
                        sendToUnity(
                                "acknowledgePurchaseFailed",
                                thisPurchase.getSkus().get(0)
                                        + ": "
                                        + billingResult.getDebugMessage());
                    }
                };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                acknowledgePurchaseResponseListener);
    }

    /*************************** BILLING **************************************/

    /*
     * Tries to bind with Google Play's billing service.
     *
     */
    private void connectBillingService() {
        // The setup result arrives asynchronously on this listener; until it reports OK, every
        // request method is refused by the serviceDisconnected check.
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Clearing the flag before the feature check and the billingSupported
                            // message means Unity code reacting to billingSupported can issue
                            // requests that pass the check.
                            serviceDisconnected = false;
                            //check for the upgraded product details
                            BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                            useNewFlow = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                            Log.i(TAG, "use new flow? " + useNewFlow);
                            sendToUnity("billingSupported", "");
                        } else {
                            // On failure the flag stays true and the response code is sent to
                            // Unity as a decimal string.
                            sendToUnity("billingNotSupported", String.valueOf(billingResult.getResponseCode()));
                        }
                        Log.i(
                                TAG,
                                "------------------- onBillingSetupFinished. response code: "
                                        + billingResult.getResponseCode());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.i(TAG, "------------------- onBillingServiceDisconnected");
                        // No reconnect is attempted here; requests stay refused until Unity calls
                        // Init again, which builds a new client and binds again.
                        serviceDisconnected = true;
                    }
                });
    }

    /*
     * This method will count down the number of responses returned for Google async operations
     * and will notify unity on the last request execution
     */
    private void queryInventoryOperationCompleted() {
        // Runs once per async query callback, on success or failure. Example: QueryInventory sets
        // 4, three callbacks bring it to 1 and the fourth to 0, which sends the combined Inventory
        // JSON. A failing part has already sent queryInventoryFailed, yet the summary is still
        // sent at zero.
        queryInventoryResponseCount--;
        Log.i(TAG, "------------------ queryInventoryResponseCount: " + queryInventoryResponseCount);
        if (queryInventoryResponseCount == 0) {
            // send response to unity only if we received all the data
            final String items = inventory.getAllSkusAndPurchasesAsJson();
            if (Constants.DEBUG) Log.d(TAG, "------------------ queryInventorySucceeded: " + items);
            sendToUnity("queryInventorySucceeded", items);
        }
    }

    private void runSafelyOnUiThread(Runnable runnable) {
        runSafelyOnUiThread(runnable, null);
    }

    private void runSafelyOnUiThread(Runnable runnable, final String logMessage) {
        // Posts the runnable to the current activity's UI thread. Any Exception it throws is
        // caught and logged there, so it does not propagate on that thread.
        mainApp
                .getCurrentActivity()
                .runOnUiThread(
                        () -> {
                            try {
                                runnable.run();
                            } catch (Exception e) {
                                Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                            }
                        });
    }

    /******************************** Listeners ******************************/

    // Listener that's called when purchases are updated by the billing flow
    private final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> {
                Log.i(
                        TAG,
                        "------------------- onPurchasesUpdated. response code: "
                                + billingResult.getResponseCode());
                // A null list is treated as failure even with an OK code; it and any other code, a
                // user cancellation included, reach Unity as purchaseFailed with the debug message
                // and the code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    // Each purchase is stored under its first product id, replacing any earlier
                    // purchase with that id, and then reported to Unity as its own
                    // purchaseSucceeded message.
                    for (Purchase purchase : purchases) {
                        if (useNewFlow) {
                            inventory.addPurchaseNewFlow(purchase);
                        } else {
                            inventory.addPurchaseOldFlow(purchase);
                        }
                        Log.i(TAG, "---------- total purchases in inventory: " +
                                inventory.mPurchaseMap.size());
                        sendToUnity("purchaseSucceeded", inventory.getPurchaseAsJson(purchase).toString());
                    }
                } else {
                    Log.w(TAG, "------------------- onPurchasesUpdated. failed: " + billingResult.getDebugMessage());
                    // Handle any other error codes.
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("result", billingResult.getDebugMessage());
                        payload.put("response", billingResult.getResponseCode());
                        sendToUnity("purchaseFailed", payload.toString());
                    } catch (JSONException e) {
                        Log.w(TAG, "failed to create JSON packet: " + e.getMessage());
                    }
                }
            };

    private static void sendToUnity(String methodName, String message) {
        // The message reaches the named GameObject's method as a single string argument; the
        // method is static so the field-initialised listeners can call it.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, methodName, message);
    }

    /**
     * Legacy details listener: stores each SkuDetails under its SKU. On failure it sends
     * queryInventoryFailed with the code but still counts down, so the final summary is sent
     * anyway.
     */
    private final SkuDetailsResponseListener skuListener =
            ((billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(
                            TAG,
                            "------------------- onSkuDetailsResponse. total sku details: "
                                    + skuDetailsList.size());
                    for (SkuDetails skuDetails : skuDetailsList) {
                        inventory.addSkuDetails(skuDetails);
                    }
                } else {
                    Log.i(TAG, "queryInventoryFailed failed: " + billingResult.getDebugMessage());
                    sendToUnity(
                            "queryInventoryFailed", String.valueOf(billingResult.getResponseCode()));
                }
                queryInventoryOperationCompleted();
            });

    /**
     * New-flow details listener: the INAPP and SUBS queries both land here, each adding the
     * ProductDetails it returned under its product id before counting down.
     */
    private final ProductDetailsResponseListener productsListener =
            ((billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(
                            TAG,
                            "------------------- onProductsDetailsResponse. total product details: "
                                    + productDetailsList.size());
                    for (ProductDetails productDetails : productDetailsList) {
                        inventory.addSkuDetails(productDetails);
                    }
                } else {
                    Log.i(TAG, "queryProductDetailsAsync failed: " + billingResult.getDebugMessage());
                    sendToUnity(
                            "queryInventoryFailed", String.valueOf(billingResult.getResponseCode()));
                }
                queryInventoryOperationCompleted();
            });

    /**
     * Used by both flows for the two purchase queries; the key each purchase is stored under
     * follows useNewFlow, the same rule as purchasesUpdatedListener.
     */
    private final PurchasesResponseListener purchaseListener =
            ((billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(
                            TAG,
                            "------------------- onQueryPurchasesResponse. total purchases: "
                                    + purchases.size());
                    for (Purchase purchase : purchases) {
                        if (useNewFlow) {
                            inventory.addPurchaseNewFlow(purchase);
                        } else {
                            inventory.addPurchaseOldFlow(purchase);
                        }
                    }
                } else {
                    Log.i(TAG, "onQueryPurchasesResponse failed: " + billingResult.getDebugMessage());
                    sendToUnity(
                            "queryInventoryFailed", String.valueOf(billingResult.getResponseCode()));
                }
                queryInventoryOperationCompleted();
            });
}
