/*
 * Permission name strings, all prefixed with the app package, for deleting and reading messages,
 * reading attachments and remote control.
 */
package com.soldaro.tmpush;

public final class Manifest {
    public static final class permission {
        public static final String DELETE_MESSAGES = "com.soldaro.tmpush.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT = "com.soldaro.tmpush.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES = "com.soldaro.tmpush.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL = "com.soldaro.tmpush.permission.REMOTE_CONTROL";
    }
}
