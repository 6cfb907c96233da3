/*
 * Wraps an IabHelper so that the rest of the app can load the in-app billing inventory and buy
 * items through one object. The constructor starts billing setup. A successful setup callback
 * queries the inventory, and a successful inventory query hands the result to the current
 * listener. Two state fields record how far that chain has reached. buy() launches a purchase only
 * once both stages have succeeded; otherwise it restarts the stage that is missing. The purchase
 * result comes back through onIabPurchaseFinished after the activity result is passed to
 * handleActivityResult.
 */
package com.galroto.weightlosshypnosis.util.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.galroto.weightlosshypnosis.R;

public class PurchaseHelper implements
        IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {


    private String publicKey;

    private Context context;

    private IabHelper mHelper;

    private enum SetupState {
        IDLE, SETTING_UP, SETUP_OK, SETUP_FAIL
    }

    private enum InventoryState {
        IDLE, INVENTORY_QUERY, INVENTORY_OK, INVENTORY_FAIL
    }

    /**
     * These two states gate every call into mHelper. A FAIL state is not final: setup() and
     * queryInventory() run again when buy() is next called.
     */
    private SetupState mSetupState = SetupState.IDLE;
    private InventoryState mInventoryState = InventoryState.IDLE;
    private Inventory mInventory;

    private PurchaseResponseListener mListener;

    public PurchaseHelper(Context context) {
        // The key comes from a string resource and is handed unchanged to IabHelper.
        this.publicKey = context.getString(R.string.api_64);
        this.context = context;
        mHelper = new IabHelper(context, publicKey);
        setup();
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    private void setup() {
        Log.i("TAG_IAP", "setup helper");
        // While a setup is in flight, repeated buy() calls do not start a second one. IDLE,
        // SETUP_FAIL and even SETUP_OK all pass this check.
        if (mSetupState != SetupState.SETTING_UP) {
            mHelper.startSetup(this);
            mSetupState = SetupState.SETTING_UP;
        }
    }

    public void setListener(PurchaseResponseListener listener) {
        mListener = listener;
    }

    private void queryInventory() {
        Log.i("TAG_IAP", "geting inventory");
        // The inventory is queried only after a successful setup and at most once at a time. Once
        // it has loaded it is never queried again.
        if (mSetupState == SetupState.SETUP_OK
                && mInventoryState != InventoryState.INVENTORY_OK
                && mInventoryState != InventoryState.INVENTORY_QUERY) {
            mHelper.queryInventoryAsync(this);
            mInventoryState = InventoryState.INVENTORY_QUERY;
        }
    }

    public void buy(Activity act, String sku, PurchaseResponseListener listener) {
        Log.i("TAG_IAP", "Buy: " + sku);
        mListener = listener;
        // If setup or the inventory is not ready, the purchase is not queued. Only the missing
        // stage is started, so the caller must call buy() again after onInventoryGot.
        if (mSetupState == SetupState.SETUP_OK) {
            if (mInventoryState == InventoryState.INVENTORY_OK) {
                Log.i("TAG_IAP", "Inventory ok... launch purchase");
                mHelper.launchPurchaseFlow(act, sku, 10001,
                        this);
            } else {
                queryInventory();
            }
        } else {
            setup();
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.i("TAG", result.toString());
        if (!result.isSuccess()) {
            mSetupState = SetupState.SETUP_FAIL;
        } else {
            mSetupState = SetupState.SETUP_OK;
            // Chaining the query here means the inventory loads without anyone calling buy().
            queryInventory();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.i("TAG_IAP", "geting inventory finished:  " + result.isSuccess());

        if (result.isFailure()) {
            mInventoryState = InventoryState.INVENTORY_FAIL;
        } else {
            mInventoryState = InventoryState.INVENTORY_OK;
            mInventory = inv;
            // A listener set after this callback has fired never receives the inventory.
            if (mListener != null) {
                mListener.onInventoryGot(inv);
            }
        }
    }

    /**
     * The hosting activity must forward its onActivityResult here for the 10001 purchase request
     * to reach onIabPurchaseFinished. The return value is whatever mHelper reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // Response codes with no case here end the call with nothing logged and no listener call.
        switch (result.getResponse()) {
            case 7:
                Log.i("TAG_IAP", "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                // an already owned item is handled like a successful purchase
            case 0:
                Log.i("TAG_IAP", "BILLING_RESPONSE_RESULT_OK");
                if (mListener != null) {
                    if (purchase != null) {
                        Log.i("TAG_IAP", "Purchase received");
                        mListener.onPurchaseConfirmed(purchase);
                    } else {
                        // The failure toast shows only when a listener is set, because this branch
                        // sits inside the null check.
                        Toast.makeText(context, "Purchase failed.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 1:
                Log.i("TAG_IAP", "BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.i("TAG_IAP", "Billing not supported by your phone.");
                break;
            case 4:
                Log.i("TAG_IAP", "Item does not exist");
                break;
            case 6:
                Log.i("TAG_IAP", "Billing fatal error");
                break;

        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // Only logs. Nothing in this class starts a consume.
        Log.i("TAG", "Consumbed purchase: " + result.toString());
    }


    public interface PurchaseResponseListener {

        void onInventoryGot(Inventory inv);

        void onPurchaseConfirmed(Purchase purchase);
    }
}
