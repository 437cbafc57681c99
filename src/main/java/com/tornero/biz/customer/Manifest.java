package com.tornero.biz.customer;

/**
 * Custom permission names prefixed with the application id com.tornero.airbiz.
 */
public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE =
                "com.tornero.airbiz.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG =
                "com.tornero.airbiz.permission.PROCESS_PUSH_MSG";
    }
}
