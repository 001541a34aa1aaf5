/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a constant.
 */
package com.veldalia.sky.pipi;

public final class Manifest {
    public final static class permission {
        public static final java.lang.String C2D_MESSAGE = "com.veldalia.sky.pipi.permission.C2D_MESSAGE";
    }
}
