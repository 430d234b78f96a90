/*
 * Defines the custom JPush message permission name as a string constant.
 */
package com.elberio.qmdg;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.elberio.qmdg.permission.JPUSH_MESSAGE";
    }
}
