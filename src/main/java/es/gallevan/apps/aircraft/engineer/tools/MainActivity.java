/*
 * Starts the Capacitor bridge activity and registers the Firebase analytics plugin and the
 * app-data store plugin, so web code can call both.
 */
package es.gallevan.apps.aircraft.engineer.tools;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;
import es.gallevan.apps.capacitor.plugin.asyncappstore.AsyncAppStorePlugin;

public class MainActivity extends BridgeActivity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerPlugin(FirebaseAnalytics.class);
    registerPlugin(AsyncAppStorePlugin.class);
  }
}
