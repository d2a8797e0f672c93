package com.obvefen;

import org.jacoco.agent.rt.internal_773e439.Offline;

public final class BuildConfig {

    public static final boolean DEBUG;

    static {
        boolean[] $jacocoInit = $jacocoInit();
        DEBUG = Boolean.parseBoolean("true");
        $jacocoInit[1] = true;
    }

    public static final String APPLICATION_ID = "com.obvefen";

    public static final String BUILD_TYPE = "debug";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 24;

    public static final String VERSION_NAME = "1.11.3";

    private static transient boolean[] $jacocoData;

    public BuildConfig() {
        boolean[] $jacocoInit = $jacocoInit();
        $jacocoInit[0] = true;
    }

    private static boolean[] $jacocoInit() {
        boolean[] $jacocoData = com.obvefen.BuildConfig.$jacocoData;
        if ($jacocoData != null) {
            return $jacocoData;
        }
        boolean[] $jacocoInit = Offline.getProbes(2779624913577427000L, "com/obvefen/BuildConfig", 2);
        com.obvefen.BuildConfig.$jacocoData = $jacocoInit;
        return $jacocoInit;
    }
}
