/*
 * Checked exception that stores nothing beyond the message handed to it.
 */
package vkey.android.cordova.file;

public class NoModificationAllowedException extends Exception {
    public NoModificationAllowedException (String message){
        super(message);
    }
}
