/*
 * Publishes the app's own custom permission name as a string constant for code references.
 */
package com.nornedex.marsh;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nornedex.marsh.permission.C2D_MESSAGE";
    }
}
