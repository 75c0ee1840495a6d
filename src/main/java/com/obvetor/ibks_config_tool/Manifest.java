/*
 * Holds the C2D_MESSAGE permission name, scoped to the app package, as a string constant.
 */
package com.obvetor.ibks_config_tool;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obvetor.ibks_config_tool.permission.C2D_MESSAGE";
    }
}
