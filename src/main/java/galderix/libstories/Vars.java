/*
 * Public, non-final static strings any class can read or reassign, each starting empty: ad and app
 * identifiers, a consent-page URL, a base URL and user-facing texts; Player reads the title,
 * volume label and no-internet message here.
 */
package galderix.libstories;

public class Vars {
    public static String bannerID = "";
    public static String banner2ID = "";
    public static String bannerBIG = "";
    public static String AppID = "";
    public static String GDPR_URL = "";
    public static String title_activity_player = "";
    public static String loading = "";
    public static String loading_library = "";
    public static String search = "";
    public static String mainurl = "";
    public static String volume = "";
    public static String not_internet = "";

}
