/** Stand-in for the host app's environment switch: the environment comes from the system property ctrip.env. */
package ctrip.android.basebusiness.env;

public class Env {
    // PRD (default), FAT, UAT, UAT_PRO (UAT with the production switch), BAOLEI (production bastion)
    private static String env() {
        return System.getProperty("ctrip.env", "PRD").trim().toUpperCase();
    }

    public static boolean isTestEnv() {
        return isFAT() || isUAT();
    }

    public static boolean isFAT() {
        return env().equals("FAT");
    }

    public static boolean isUAT() {
        return env().equals("UAT") || env().equals("UAT_PRO");
    }

    public static boolean isProEnv() {
        return !isTestEnv() || env().equals("UAT_PRO");
    }

    public static boolean isBaolei() {
        return env().equals("BAOLEI");
    }
}
