/*
 * Checked exception type whose only content is the message given at construction.
 */
package vkey.android.cordova.file;

public class InvalidModificationException extends Exception {
    public InvalidModificationException(String message) {
        super(message);
    }
}
