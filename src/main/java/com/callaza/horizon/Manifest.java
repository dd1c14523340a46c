/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.callaza.horizon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callaza.horizon.pro.permission.C2D_MESSAGE";
    }
}
