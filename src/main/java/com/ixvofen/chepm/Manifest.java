/*
 * Holds the app's custom push permission name as a constant.
 */
package com.ixvofen.chepm;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE= "com.ixvofen.chepm.permission.MIPUSH_RECEIVE";
    }
}
