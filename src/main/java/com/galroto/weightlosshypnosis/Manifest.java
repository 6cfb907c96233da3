/*
 * Holds the app's push-message permission name as a compile-time constant.
 */
package com.galroto.weightlosshypnosis;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galroto.weightlosshypnosis.permission.C2D_MESSAGE";
    }
}
