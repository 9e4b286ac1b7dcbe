/** Stand-in for the host app's sign-in: the user id comes from the setting ctrip.user.id ("" = not signed in). */
package ctrip.business.login;

public class User {
    public static String getUserID() {
        return System.getProperty("ctrip.user.id", "");
    }
}
