/*
 * Delivers a requested file's full text, or a failure message, to the caller.
 */
package es.gallevan.apps.capacitor.plugin.asyncappstore;

interface FileCallback {
    void onSuccess(String fileContent);
    void onFail(String message);
}
