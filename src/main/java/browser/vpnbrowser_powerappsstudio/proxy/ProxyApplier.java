/*
 * Points the process at an HTTP and HTTPS proxy and then notifies receivers that are already
 * registered. It sets the four standard proxy system properties. It then uses reflection to walk
 * the Application's LoadedApk receiver table and calls onReceive with a PROXY_CHANGE intent on
 * each receiver whose class declares a field whose type name contains "ProxyChangeListener".
 */
package browser.vpnbrowser_powerappsstudio.proxy;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProxyApplier {


    /**
     * Returns false on any Throwable, and true otherwise, even when no receiver matched. The
     * context must be an Application instance because mLoadedApk is read from it; any other
     * Context makes the get throw, and the method returns false.
     */
    public  static boolean applyProxy(Context context, String host, String port){
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        // The properties above are set before the try block, so they stay in effect even when the
        // method returns false.
        try {
            Class applictionCls = Class.forName("android.app.Application");
            Class loadedApkCls = Class.forName("android.app.LoadedApk");
            Field loadedApkField = applictionCls.getDeclaredField("mLoadedApk");
            Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
            //私有字段需要先设置为可访问
            loadedApkField.setAccessible(true);
            receiversField.setAccessible(true);

            //根据loadedApkField获取对应的内容。
            Object loadedApk = loadedApkField.get(context);
            //获取loadedApk中的mReceivers值
            ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
            // Each value of mReceivers is itself an ArrayMap, and its keys are the receiver
            // objects that are inspected.
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    //获取rec这个Class对象内的变量
                    for (Field field : clazz.getDeclaredFields()) {
                        // A receiver with several matching fields has onReceive invoked once per
                        // matching field.
                        if (field.getType().getName().contains("ProxyChangeListener")) {
                            Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                            Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                            onReceiveMethod.invoke(rec, context, intent);

                        }
                    }
                }
            }


            return true;
        } catch (Throwable e) {

            return false;
        }

    }

}
