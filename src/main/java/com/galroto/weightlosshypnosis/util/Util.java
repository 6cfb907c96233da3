/*
 * Writes an info-level log message under the tag TAG.
 */
package com.galroto.weightlosshypnosis.util;

import android.util.Log;

public class Util {

    public static void info(String message) {
        Log.i("TAG", message);
    }
}
