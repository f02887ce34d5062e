/*
 * Keeps product details and purchases for the billing bridge in two maps keyed by product id, and
 * renders them as the JSON strings sent to Unity. Details from either billing API pass through the
 * AbstractSku factories before storage. Purchases are stored as they come, under their first
 * product id, and a later entry with the same id replaces the earlier one. The JSON builders read
 * the maps when called, so their output reflects whatever queries and purchase callbacks have
 * stored so far.
 */
package com.welnerio.mobile.billing;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {
    protected final static String TAG = "Billing-INV";
    //keep track of all the skus user has added (consumable + subs + nonconsumable)
    Map<String, AbstractSku> mSkuMap = new HashMap<String, AbstractSku>();
    //purchases by product id
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only code in this package, such as the Bridge field, can create an
     * Inventory.
     */
    Inventory() { }


    /*
     * Returns the purchase's original JSON extended with its signature and the original JSON string
     */
    public JSONObject getPurchaseAsJson(Purchase purchase) {
        // Parses the purchase's raw JSON and adds the signature plus the raw string itself, since
        // a signature check needs the exact signed text. On a parse error it logs and returns an
        // empty object.
        JSONObject json;
        try {
            json = new JSONObject(purchase.getOriginalJson());
            //this is not original json so we need to add it by ourselves
            json.put("signature", purchase.getSignature());
            json.put("originalJson", purchase.getOriginalJson());

            if(Constants.DEBUG) {
                Log.w(TAG, "---------json: " + json.toString());
            }
            return json;
        } catch (JSONException e) {
            Log.w(TAG, "Error creating JSON from purchase" + e.getMessage());
        }
        return new JSONObject();//this should not happen
    }


    /*
     * Only the most important fields, more can be added if needed
     */
    private JSONArray getAllSkusAsJson() {
        // Each entry carries six fields from AbstractSku. Order follows HashMap iteration, so
        // Unity must not rely on the order of the SKUs.
        JSONArray arr;
        try {
            arr = new JSONArray();
            for (AbstractSku sku : mSkuMap.values())
            {
                JSONObject json = new JSONObject();

                json.put("productId", sku.productId);
                json.put("title", sku.title);
                json.put("type", sku.type);
                json.put("description", sku.description);
                json.put("price", sku.price);
                json.put("priceCurrencyCode", sku.priceCurrencyCode);
                arr.put(json);
            }
            return arr;
        } catch (JSONException e) {
            Log.w(TAG, "Error creating JSON from skus" + e.getMessage());
        }
        return new JSONArray(); //this should not happen
    }


    public JSONArray getAllPurchasesAsJson() {
        // Builds one object per stored purchase with getPurchaseAsJson, in HashMap iteration
        // order.
        JSONArray arr = new JSONArray();
        for (Purchase purchase : mPurchaseMap.values())
            arr.put(getPurchaseAsJson(purchase));
        return arr;
    }

    // Get all products and purchases in one json object
    public String getAllSkusAndPurchasesAsJson() {
        // Shape sent with queryInventorySucceeded: an object with a purchases array and a skus
        // array; on a JSON error the literal empty object string is returned.
        try {
            JSONObject json = new JSONObject();
            json.put("purchases", getAllPurchasesAsJson());
            json.put("skus", getAllSkusAsJson());
            return json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Error creating JSON from skus" + e.getMessage());
        }
        return "{}";
    }



    public AbstractSku getSkuDetails(String sku){
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku){
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku){
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku){
        return mSkuMap.containsKey(sku);
    }

    public void erasePurchase(String sku){
        // Removing an absent SKU is a no-op.
        if (mPurchaseMap.containsKey(sku)){
            mPurchaseMap.remove(sku);
        }
    }

    public void addSkuDetails(SkuDetails d) {
        // Details for which the factory returns null are skipped, so hasDetails stays false for
        // them and doPurchaseProduct rejects them.
        AbstractSku sd = AbstractSku.fromSkuDetails(d);
        if(Constants.DEBUG) Log.d(TAG, "addSkuDetails, from sku: " + d  + " -> " + sd);
        if (sd != null){
            mSkuMap.put(d.getSku(),sd);
        }
    }

    public void addSkuDetails(ProductDetails d) {
        AbstractSku sd = AbstractSku.fromProductDetails(d);
        if(Constants.DEBUG) Log.d(TAG, "addSkuDetails, from product: " + d  + " -> " + sd);
        if (sd != null){
            mSkuMap.put(d.getProductId(),sd);
        }
    }

    public void addPurchaseOldFlow(Purchase p) {
        // Keyed by the first SKU only; a purchase covering several products can be found only
        // under that first id.
        mPurchaseMap.put(p.getSkus().get(0), p);
    }
    public void addPurchaseNewFlow(Purchase p) {
        // New-flow counterpart keyed by the first product id from getProducts.
        mPurchaseMap.put(p.getProducts().get(0), p);
    }
}
