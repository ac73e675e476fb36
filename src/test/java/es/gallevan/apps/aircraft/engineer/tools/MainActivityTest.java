/*
 * Starts MainActivity under Robolectric and drives its Capacitor bridge as the web layer would: a
 * JSON message goes to the androidBridge interface, and the answer is read back from the
 * JavaScript the bridge evaluates. The helpers serve the plugin tests too.
 */
package es.gallevan.apps.aircraft.engineer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so callback ids stay unique across every call of the test run.
     */
    private static int callbacks;

    /** Starts MainActivity as Android does. */
    static Bridge startBridge() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /**
     * Posts a call as the web layer does and returns what the bridge hands back to it, the
     * argument of window.Capacitor.fromNative.
     */
    static JSONObject call(Bridge bridge, String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "test-" + ++callbacks;
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        // The bridge registers its message handler as the androidBridge JavaScript interface of
        // its WebView.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        // Plugins may finish on a background thread, so the answer is polled for up to ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, where the answer is posted.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so it must name this call's callback id.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The payload lies between the first "(" and the last ")", for example
                // "fromNative({...})" gives "{...}".
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    @Test
    public void startsWithBothPluginsAndLogsAnEvent() throws Exception {
        Bridge bridge = startBridge();
        assertNotNull(bridge.getPlugin("AsyncAppStore"));
        assertNotNull(bridge.getPlugin("FirebaseAnalytics"));

        JSONObject answer = call(bridge, "FirebaseAnalytics", "logEvent",
                new JSONObject().put("name", "login").put("params", new JSONObject().put("method", "email")));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // The answer names the method it replies to.
        assertEquals("logEvent", answer.getString("methodName"));
    }
}
