/*
 * Drives the billing Bridge's static calls the way Unity would and checks the messages it sends to
 * the GoogleBillingManager receiver, read back from the log through Host. Each test launches with
 * a two-product catalog, one in-app and one subscription, connects with or without product details
 * support, then queries, buys, consumes or acknowledges and compares the last message logged for
 * each method. BillingClient's ForTest fields steer the setup response, refused features and
 * whether the next purchase flow is paid.
 */
package com.welnerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.welnerio.mobile.billing.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    /**
     * Prefix of every Unity message in the log; last() strips it together with the method name and
     * the brackets.
     */
    private static final String RECEIVER = "GoogleBillingManager.";
    /**
     * Log text the Bridge writes whenever a call finds no connected, supported service; tests
     * match it exactly.
     */
    private static final String NOT_RUNNING = "The billing service is not running or billing is not supported. Aborting.";

    @Before
    public void startWithCatalog() throws Exception {
        // A new catalog is written for each test, and its path goes into the billing.catalog
        // system property before Host.start launches the activity.
        File catalog = File.createTempFile("catalog", ".json");
        catalog.deleteOnExit();
        Files.write(catalog.toPath(), ("[{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"description\":\"A bag\","
                + "\"price\":\"$1\",\"currency\":\"USD\"},{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"description\":\"Monthly\",\"price\":\"$5\",\"currency\":\"USD\",\"introPrice\":\"Free\"}]").getBytes());
        System.setProperty("billing.catalog", catalog.getPath());
        Host.start(new Intent(Intent.ACTION_MAIN));
    }

    /** Connects, with the product details feature supported or not. */
    private static void init(boolean newFlow) {
        // With newFlow false, the product details feature is marked refused, so the same tests
        // cover the path without it.
        if (!newFlow) {
            BillingClient.refusedFeaturesForTest.add(BillingClient.FeatureType.PRODUCT_DETAILS);
        }
        Bridge.Init("key");
        // Runs the work the Bridge posted to the main looper, so the connection result is logged
        // before the caller reads messages.
        Host.idle();
    }

    /** The message of the last call Unity got for that method, or null. */
    private static String last(String method) {
        String message = null;
        // Keeps the last match while scanning, so a later message for the same method replaces an
        // earlier one.
        for (String heard : Host.unity()) {
            if (heard.startsWith(RECEIVER + method + "(")) {
                // Matching up to '(' stops one method name from matching a longer name that starts
                // with it. For example, "GoogleBillingManager.billingNotSupported(3)" skips 21 +
                // 19 + 1 characters, drops the final ')' and leaves "3".
                message = heard.substring(RECEIVER.length() + method.length() + 1, heard.length() - 1);
            }
        }
        return message;
    }

    private static JSONObject buy(String sku) throws Exception {
        // Marks the next purchase flow as paid; without it the purchase test sees USER_CANCELED.
        BillingClient.nextFlowPaidForTest = true;
        Bridge.PurchaseProduct(sku);
        Host.idle();
        return new JSONObject(last("purchaseSucceeded"));
    }

    private static JSONObject inventory(String... skus) throws Exception {
        Bridge.QueryInventory(skus);
        Host.idle();
        return new JSONObject(last("queryInventorySucceeded"));
    }

    @Test
    public void initConnectsOrReportsTheStoresRefusal() {
        // An empty billingSupported message means the connection came up.
        init(true);
        assertEquals("", last("billingSupported"));
        // A refused setup makes Init report billingNotSupported with the numeric code, which the
        // test expects as "3". The query made afterwards sends nothing to Unity and only logs the
        // not-running text.
        BillingClient.setupResponseForTest = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        Bridge.Init("key");
        Bridge.QueryInventory(new String[] {"coins"});
        Host.idle();
        assertEquals("3", last("billingNotSupported"));
        assertEquals(null, last("queryInventorySucceeded"));
        assertTrue(Host.logs(Bridge.class.getName()).contains(NOT_RUNNING));
    }

    @Test
    public void subscriptionsAreSupportedOnlyWhileConnectedAndSupported() {
        // There is no connection before init, so support is false.
        assertFalse(Bridge.AreSubscriptionsSupported());
        init(true);
        assertTrue(Bridge.AreSubscriptionsSupported());
        // Support is checked at call time rather than cached from the connection, so refusing the
        // feature afterwards turns it false.
        BillingClient.refusedFeaturesForTest.add(BillingClient.FeatureType.SUBSCRIPTIONS);
        assertFalse(Bridge.AreSubscriptionsSupported());
    }

    @Test
    public void queryInventoryListsTheCatalogsSkusAndHeldPurchasesInBothFlows() throws Exception {
        // Each pass relaunches the activity, which resets the singletons and BillingClient's test
        // state left by the other flow.
        for (boolean newFlow : new boolean[] {true, false}) {
            Host.start(new Intent(Intent.ACTION_MAIN));
            init(newFlow);
            // The sku is queried before it is bought, because the purchase test shows a purchase
            // of an unqueried sku failing at once.
            inventory("coins");
            buy("coins");
            // "unknown" is not in the catalog, so only coins and vip come back, and an Object[]
            // argument is accepted as well as a String[].
            Bridge.QueryInventory(new Object[] {"coins", "vip", "unknown"});
            Host.idle();
            JSONObject items = new JSONObject(last("queryInventorySucceeded"));
            JSONArray skus = items.getJSONArray("skus");
            assertEquals(2, skus.length());
            for (int i = 0; i < skus.length(); i++) {
                JSONObject sku = skus.getJSONObject(i);
                boolean vip = sku.getString("productId").equals("vip");
                assertEquals(vip ? "subs" : "inapp", sku.getString("type"));
                assertEquals(vip ? "VIP" : "Coins", sku.getString("title"));
                assertEquals(vip ? "Monthly" : "A bag", sku.getString("description"));
                assertEquals(vip ? "$5" : "$1", sku.getString("price"));
                assertEquals("USD", sku.getString("priceCurrencyCode"));
            }
            // Only the coins purchase made in this pass is held, in both flows.
            assertEquals(1, items.getJSONArray("purchases").length());
        }
    }

    @Test
    public void aQueryThatFailsReachesUnityAsQueryInventoryFailed() {
        init(true);
        Bridge.QueryInventory(new String[] {"coins"});
        // UnbindService runs before the looper handles the pending query, so the query fails with
        // -1 and no queryProductDetailsAsync message reaches Unity.
        Bridge.UnbindService();
        Host.idle();
        assertEquals("-1", last("queryInventoryFailed"));
        assertEquals(null, last("queryProductDetailsAsync"));
    }

    @Test
    public void purchaseFailsForAnUnknownSkuOrAnUnpaidFlowAndSucceedsWhenPaid() throws Exception {
        for (boolean newFlow : new boolean[] {true, false}) {
            Host.start(new Intent(Intent.ACTION_MAIN));
            init(newFlow);
            // vip has not been queried yet, so this purchase fails synchronously, before any idle,
            // with response -666.
            Bridge.PurchaseProduct("vip");
            assertEquals(-666, new JSONObject(last("purchaseFailed")).getInt("response"));
            inventory("coins", "vip");
            // After the query, an unpaid flow reports USER_CANCELED.
            Bridge.PurchaseProduct("vip");
            Host.idle();
            assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, new JSONObject(last("purchaseFailed")).getInt("response"));
            // A paid flow reports productIds, a purchaseToken equal to the one inside
            // originalJson, and a non-empty signature.
            JSONObject purchase = buy("vip");
            assertEquals("vip", purchase.getJSONArray("productIds").getString(0));
            JSONObject original = new JSONObject(purchase.getString("originalJson"));
            assertEquals(original.getString("purchaseToken"), purchase.getString("purchaseToken"));
            assertFalse(purchase.getString("signature").isEmpty());
        }
    }

    @Test
    public void consumeRemovesThePurchaseOrFailsWithoutOne() throws Exception {
        init(true);
        inventory("coins");
        // coins was queried but not bought, so consume fails synchronously with a plain-text
        // reason instead of JSON.
        Bridge.ConsumeProduct("coins");
        assertEquals("sku does not have a purchase in the inventory", last("consumePurchaseFailed"));
        JSONObject purchase = buy("coins");
        Bridge.ConsumeProduct("coins");
        Host.idle();
        assertEquals(purchase.getString("purchaseToken"), new JSONObject(last("consumePurchaseSucceeded")).getString("purchaseToken"));
        // Consuming removes the purchase from both the history and the next inventory.
        assertEquals("[]", Bridge.GetPurchaseHistory());
        assertEquals(0, inventory("coins").getJSONArray("purchases").length());
    }

    @Test
    public void acknowledgeMarksThePurchaseOrFailsWithoutOne() throws Exception {
        init(true);
        inventory("coins");
        // Acknowledge reports under its own method name; the null check on consumePurchaseFailed
        // confirms it does not reuse consume's message.
        Bridge.AcknowledgePurchase("coins");
        assertEquals("sku does not have a purchase in the inventory", last("acknowledgePurchaseFailed"));
        assertEquals(null, last("consumePurchaseFailed"));
        JSONObject purchase = buy("coins");
        Bridge.AcknowledgePurchase("coins");
        Host.idle();
        assertEquals(purchase.getString("purchaseToken"), new JSONObject(last("acknowledgePurchaseSucceeded")).getString("purchaseToken"));
        // Unlike consume, acknowledging keeps the purchase held and flags it as acknowledged.
        JSONObject held = inventory("coins").getJSONArray("purchases").getJSONObject(0);
        assertTrue(held.getBoolean("acknowledged"));
    }

    @Test
    public void purchaseHistoryIsTheHeldPurchasesAsJson() throws Exception {
        init(true);
        inventory("coins");
        // The history stays empty until something is bought.
        assertEquals("[]", Bridge.GetPurchaseHistory());
        JSONObject purchase = buy("coins");
        JSONArray history = new JSONArray(Bridge.GetPurchaseHistory());
        assertEquals(1, history.length());
        // Each history entry serializes exactly as the purchaseSucceeded message for that
        // purchase.
        assertEquals(purchase.toString(), history.getJSONObject(0).toString());
    }

    @Test
    public void afterUnbindServiceCallsAbort() {
        init(true);
        // After unbinding, none of the following calls reaches Unity, so Unity has heard only the
        // billingSupported from init.
        Bridge.UnbindService();
        Bridge.PurchaseProduct("coins");
        Bridge.QueryInventory(new String[] {"coins"});
        Bridge.ConsumeProduct("coins");
        Bridge.AcknowledgePurchase("coins");
        Host.idle();
        assertFalse(Bridge.AreSubscriptionsSupported());
        List<String> heard = Host.unity();
        assertEquals(Collections.singletonList(RECEIVER + "billingSupported()"), heard);
        List<String> logs = Host.logs(Bridge.class.getName());
        // The last five log lines must all be the not-running text, matching the five calls made
        // after the unbind.
        assertEquals(Collections.nCopies(5, NOT_RUNNING), logs.subList(logs.size() - 5, logs.size()));
    }
}
