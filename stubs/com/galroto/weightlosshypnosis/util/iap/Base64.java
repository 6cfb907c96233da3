// Stand-in for the Google Play billing helper's Base64 utility.
// This is a stand-in with only the member the app uses; it hands on to android.util.Base64, which
// breaks its output into lines.
package com.galroto.weightlosshypnosis.util.iap;

public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.DEFAULT);
    }
}
