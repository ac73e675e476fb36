/*
 * Exposes the store to web code as the AsyncAppStore Capacitor plugin: load() builds one
 * AsyncAppStore on the plugin context, and each method takes its arguments from the call and
 * answers it through resolve or reject.
 */
package es.gallevan.apps.capacitor.plugin.asyncappstore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AsyncAppStore")
public class AsyncAppStorePlugin extends Plugin {

    private AsyncAppStore implementation;

    /**
     * Capacitor calls this when it loads the plugin, so implementation is set before any method
     * call uses it.
     */
    public void load() {
        super.load();
        implementation = new AsyncAppStore(getContext());
    }

    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }
    @PluginMethod()
    public void file(PluginCall call){
        String fileName = call.getString("fileName");
        String path = call.getString("path");
        // The call is answered from the callback, which may run after this method returns when a
        // download is needed.
        implementation.file(fileName, path, new FileCallback() {
            @Override
            public void onSuccess(String fileContent) {
                JSObject ret = new JSObject();
                // The file text goes back under "buffer", as it is on disk.
                ret.put("buffer", fileContent);
                call.resolve(ret);
            }

            @Override
            public void onFail(String message) {
                call.reject(message);
            }
        });
    }
}
