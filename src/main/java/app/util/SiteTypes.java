package app.util;

/**
 * The resort's site type (ResortApp.arAvailability) picks the layout of its feeds; feed readers ask
 * whether it is a given type.
 */
public final class SiteTypes {
    private SiteTypes() {}

    public static boolean matches(int siteType, int type) {
        return siteType == type;
    }
}
