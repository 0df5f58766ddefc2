/*
 * Checked exception carrying a single message string and no extra fields.
 */
package vkey.android.cordova.file;

public class TypeMismatchException extends Exception {
    public TypeMismatchException (String message){
        super(message);
    }
}
