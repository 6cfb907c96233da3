// Stand-in for the Google Play billing helper (IabHelper), the client of Play's billing service.
// This is a stand-in with only the members the app uses. Every answer is posted to the main looper.
// It answers unpaid: setup succeeds, the inventory owns only skus a test marked paid (setPaid), and a
// purchase flow for any other sku ends as cancelled by the user, with no purchase.
package com.galroto.weightlosshypnosis.util.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String TAG = "TAG_IAP";

    // Skus a test has paid for, and the purchase made once for each of them.
    private static final Set<String> sPaid = new HashSet<String>();
    private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

    private final Context mContext;
    private final String mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mPublicKey = base64PublicKey;
    }

    /** Test hook: marks a sku paid, so its purchase flow succeeds and inventories hold it. */
    public static void setPaid(String sku) {
        synchronized (sPaid) {
            sPaid.add(sku);
        }
    }

    /** Test hook: no sku is paid any more, and the purchases made so far are forgotten. */
    public static void clearPaid() {
        synchronized (sPaid) {
            sPaid.clear();
            sPurchases.clear();
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The key is only measured for this log; the billing helper checks each purchase's
        // signature against it, which this stub never does.
        Log.i(TAG, "stand-in setup, key " + (mPublicKey == null ? 0 : mPublicKey.length()) + " chars");
        post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Without setup this stub answers with an error result, while the billing helper
                // throws IllegalStateException at the queryInventoryAsync call itself.
                if (!mSetupDone) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing not set up."), null);
                    return;
                }
                Inventory inv = new Inventory();
                synchronized (sPaid) {
                    for (String sku : sPaid) {
                        Purchase p = purchaseFor(sku);
                        if (p != null) {
                            inv.addPurchase(p);
                        }
                    }
                }
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        Log.i(TAG, "stand-in purchase flow: " + sku + " (request " + requestCode + ")");
        // The answer is decided from sPaid alone, while the billing helper starts Play's purchase
        // screen and answers the listener from handleActivityResult.
        post(new Runnable() {
            @Override
            public void run() {
                Purchase p = null;
                synchronized (sPaid) {
                    if (sPaid.contains(sku)) {
                        p = purchaseFor(sku);
                    }
                }
                if (p != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
                } else {
                    listener.onIabPurchaseFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    /** No activity is ever started by the stand-in, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }

    /** Answers come later on the main looper; a disposed helper gives none. */
    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disposed helper silently drops the answer here, while the billing helper
                // throws IllegalStateException when it is used after dispose.
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }

    /** The purchase of a paid sku, made on first use and kept. Call with sPaid held. */
    private Purchase purchaseFor(String sku) {
        Purchase p = sPurchases.get(sku);
        if (p != null) {
            return p;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "standin." + UUID.randomUUID());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            String original = json.toString();
            p = new Purchase(original, digest(original));
            sPurchases.put(sku, p);
        } catch (JSONException e) {
            Log.e(TAG, "cannot build purchase for " + sku, e);
        }
        return p;
    }

    /** Base64 of the JSON's SHA-256: stands where Play's signature would. */
    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
