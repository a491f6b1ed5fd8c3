/*
 * Stand-in for the jsqlite binding of SpatiaLite for Android, which no registry serves: the members
 * that the app calls, handing on to org.xerial:sqlite-jdbc with Debian's mod_spatialite.
 */
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }

    Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
