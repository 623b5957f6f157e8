/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.welranex.changyousports;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.welranex.changyousports.permission.JPUSH_MESSAGE";
    }
}
