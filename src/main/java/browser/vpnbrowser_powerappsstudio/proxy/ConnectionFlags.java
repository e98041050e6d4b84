package browser.vpnbrowser_powerappsstudio.proxy;

/**
 * Setting either flag clears the other, so at most one of the two is ever true. Setting either one
 * to false clears both.
 */
public class ConnectionFlags {

    private static boolean proxyEnabled;
    private static boolean directEnabled;

    public static void setProxyEnabled(boolean proxyEnabled) {
        ConnectionFlags.proxyEnabled = proxyEnabled;
        directEnabled = false;
    }

    public static boolean getProxyEnabled() {
        return proxyEnabled;
    }

    public static void setDirectEnabled(boolean directEnabled) {
        ConnectionFlags.directEnabled = directEnabled;
        proxyEnabled = false;
    }

    public static boolean getDirectEnabled() {
        return directEnabled;
    }

}
