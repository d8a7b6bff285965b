/*
 * A two-argument callback that receives two values and returns nothing.
 */
package hu.welvirel.onlineradioapplication.util;

public interface Callback2<A, B> {
    void handle(A first, B second);
}
