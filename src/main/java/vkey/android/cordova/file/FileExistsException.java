/*
 * Checked exception holding just a caller-supplied message, with no other state.
 */
package vkey.android.cordova.file;

public class FileExistsException extends Exception{
    public FileExistsException(String msg){
        super(msg);
    }
}
