package browser.vpnbrowser_powerappsstudio.proxy;

/**
 * Which settings subpage is showing: "look" (settings2) or "second" (settings3). Setting either
 * flag clears the other, so at most one of the two is ever true. Setting either one to false
 * clears both.
 */
public class SubpageFlags {

    private static boolean lookShown;
    private static boolean secondShown;

    public static void setLookShown(boolean lookShown) {
        SubpageFlags.lookShown = lookShown;
        secondShown = false;
    }

    public static boolean getLookShown() {
        return lookShown;
    }

    public static void setSecondShown(boolean secondShown) {
        SubpageFlags.secondShown = secondShown;
        lookShown = false;
    }

    public static boolean getSecondShown() {
        return secondShown;
    }

}
