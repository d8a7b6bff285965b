// Stand-in for Google Cast's CastContext: a process-wide session manager; no cast session exists
// unless a test starts one with startSessionForTest. The real framework discovers devices on the
// network.
package com.google.android.gms.cast.framework;

public class CastContext {

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Test hook: connects a session to a device with this name; returns the session. */
    public static CastSession startSessionForTest(String deviceName) {
        SessionManager manager = getSharedInstance().sessionManager;
        manager.start(deviceName);
        return manager.getCurrentCastSession();
    }

    /** Test hook: ends the current session, if any. */
    public static void endSessionForTest() {
        getSharedInstance().sessionManager.end();
    }
}
