package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Cordova host of the example: cordova-android's own host objects (ConfigXmlParser reading
 * example/cordova/config.xml, CordovaInterfaceImpl, PluginManager) around an activity, with
 * actions dispatched through PluginManager.exec as the JavaScript bridge does. The web view is
 * cordova-android's CordovaWebViewImpl without an engine (there is no browser here): it keeps each
 * plugin result for its callback id instead of handing it to JavaScript.
 */
public class CordovaHost {

    public static final File CONFIG = new File("example/cordova/config.xml");

    private final Map<String, LinkedBlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    private final PluginManager pluginManager;
    private int nextCallbackId;

    public CordovaHost(Activity activity, File configXml) throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        try (Reader in = new FileReader(configXml)) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in);
            parser.parse(xml);
        }
        final CordovaPreferences preferences = parser.getPreferences();
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                queue(callbackId).add(result);
            }

            @Override
            public CordovaPreferences getPreferences() {
                return preferences;
            }
        };
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        cordova.onCordovaInit(pluginManager);
        pluginManager.init();
    }

    /**
     * Sends one call, as cordova.exec(win, fail, service, action, args) does: on the web view's
     * bridge thread, not the main thread. Returns its callback id.
     */
    public String exec(String service, String action, String rawArgs) throws InterruptedException {
        String callbackId = service + (++nextCallbackId);
        Thread bridge = new Thread(() -> pluginManager.exec(service, action, callbackId, rawArgs), "JavaBridge");
        bridge.start();
        bridge.join();
        return callbackId;
    }

    /**
     * Waits up to waitMs for the first result of the call (results from the plugins' thread pool
     * or from broadcasts on the main looper), then takes what follows until none comes for quietMs.
     */
    public List<PluginResult> results(String callbackId, long waitMs, long quietMs) throws InterruptedException {
        List<PluginResult> out = new ArrayList<>();
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult r = queue(callbackId).poll(20, TimeUnit.MILLISECONDS);
            if (r != null) {
                out.add(r);
                end = System.currentTimeMillis() + quietMs;
            }
        }
        return out;
    }

    public static String text(PluginResult r) {
        return PluginResult.Status.values()[r.getStatus()] + " " + r.getMessage();
    }

    private LinkedBlockingQueue<PluginResult> queue(String callbackId) {
        return results.computeIfAbsent(callbackId, k -> new LinkedBlockingQueue<>());
    }

    /** The start's Cordova part: the calls a Cordova app's JavaScript makes, and what each plugin sends back. */
    public static void run(Activity activity) throws Exception {
        CordovaHost host = new CordovaHost(activity, CONFIG);
        call(host, "VGuardPlugin", "act_setup_vguard", "[]", 20000);
        call(host, "VGuardPlugin", "act_sp_put", "[\"greeting\",\"hello\"]", 5000);
        call(host, "VGuardPlugin", "act_sp_get", "[\"greeting\"]", 5000);
        call(host, "VTapPlugin", "act_get_instance", "[]", 20000);
        // VTap sets up on the VGuard that runs, which the app's resume reports again
        String vTapSetup = host.exec("VTapPlugin", "act_setup_vtap", "[\"127.0.0.1\",\"127.0.0.1\",\"127.0.0.1\"]");
        call(host, "VGuardPlugin", "act_vguard_pause", "[]", 2000);
        call(host, "VGuardPlugin", "act_vguard_resume", "[]", 2000);
        print("VTapPlugin", "act_setup_vtap", host.results(vTapSetup, 20000, 1000));
        call(host, "VTapPlugin", "act_check_token_pin", "[\"123456\",\"false\",\"\"]", 20000);
    }

    private static void call(CordovaHost host, String service, String action, String args, long waitMs)
            throws InterruptedException {
        print(service, action, host.results(host.exec(service, action, args), waitMs, 1000));
    }

    private static void print(String service, String action, List<PluginResult> results) {
        for (PluginResult r : results) {
            System.out.println("cordova " + service + "." + action + " -> " + text(r));
        }
    }
}
