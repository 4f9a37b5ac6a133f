/*
 * Holds two permission name strings that the client's code can refer to by field instead of
 * retyping.
 */
package com.meiqia.client;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.meiqia.client.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.meiqia.client.permission.MIPUSH_RECEIVE";
    }
}
