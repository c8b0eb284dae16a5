/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.meldetix.apps.securetrade;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldetix.apps.securetrade.permission.C2D_MESSAGE";
    }
}
