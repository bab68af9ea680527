/*
 * Keeps one shared, mutable user status string and reports whether it equals "Active".
 */
package valvovo;

public final class Settings {
    public static String userStatus = "";

    public static boolean getUserStatus() {
        // Match is exact and case-sensitive; a null status makes this throw NullPointerException.
        return userStatus.equals("Active") ? true : false;
    }

    public static void setUserStatus(String userStatus) {
        Settings.userStatus = userStatus;
    }
}
