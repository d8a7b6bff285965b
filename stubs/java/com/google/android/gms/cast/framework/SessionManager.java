// Stand-in for Google Cast's SessionManager: holds the current cast session, which only a test's
// call to CastContext.startSessionForTest creates (no cast devices are discovered here).
package com.google.android.gms.cast.framework;

public class SessionManager {

    private CastSession currentCastSession;

    SessionManager() {
    }

    /** The connected session, or null. */
    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    void start(String deviceName) {
        end();
        currentCastSession = new CastSession(deviceName);
    }

    void end() {
        if (currentCastSession != null) {
            currentCastSession.end();
            currentCastSession = null;
        }
    }
}
