/*
 * Reports the end of a download and unpack: success, or failure with a message.
 */
package es.gallevan.apps.capacitor.plugin.asyncappstore;

interface DownloadCallBack {
    public  void resolve();
    public void reject(String message);
}
