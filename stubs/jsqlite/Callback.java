/*
 * Stand-in for the jsqlite binding of SpatiaLite for Android: the app only passes null for it.
 */
package jsqlite;

public interface Callback {
}
