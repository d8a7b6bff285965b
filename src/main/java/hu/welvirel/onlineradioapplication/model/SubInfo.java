/*
 * Subscription flag whose getter turns a missing status into false, so callers never unbox null.
 */
package hu.welvirel.onlineradioapplication.model;

public class SubInfo {

    private Boolean status;

    public Boolean getStatus() {
        return status != null && status;
    }
}
