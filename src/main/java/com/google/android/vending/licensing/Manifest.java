/*
 * Holds the same push-message permission name as the app package's Manifest class.
 */
package com.google.android.vending.licensing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galroto.weightlosshypnosis.permission.C2D_MESSAGE";
    }
}
