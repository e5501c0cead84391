/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.obnenor.flavio.flashlight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obnenor.flavio.flashlight.permission.C2D_MESSAGE";
    }
}
