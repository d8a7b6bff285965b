/*
 * A one-argument callback that receives a value and returns nothing.
 */
package hu.welvirel.onlineradioapplication.util;

public interface Callback<T> {
    void handle(T param);
}
