// Stand-in for the Google Play billing helper: one purchase, as its JSON and signature.
// This is a stand-in with only the members the app uses; the signature is a digest, not a real one.
package com.galroto.weightlosshypnosis.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        // A missing productId gives a null sku here, while the billing helper's Purchase gives an
        // empty string.
        mSku = new JSONObject(originalJson).optString("productId", null);
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
