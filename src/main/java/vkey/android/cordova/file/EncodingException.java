/*
 * Checked exception that carries only the message passed to its constructor.
 */
package vkey.android.cordova.file;

public class EncodingException extends Exception {
    public EncodingException (String message) {
        super(message);
    }
}
