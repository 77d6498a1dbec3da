/*
 * Holds one permission name as a string constant.
 */
package com.evvotec.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.paradoxconcepts.avfpaints.spa.permission.MAPS_RECEIVE";
    }
}
