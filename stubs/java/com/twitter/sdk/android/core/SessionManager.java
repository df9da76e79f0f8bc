// Stand-in for com.twitter.sdk.android.core.SessionManager of Twitter Kit (not served by any
// registry): keeps the active session in memory.
package com.twitter.sdk.android.core;

/**
 * Unlike the library's session manager, nothing here is stored across restarts, and sessions
 * cannot be cleared or looked up by id.
 */
public class SessionManager<T> {

    private T activeSession;

    /**
     * @return the session of the last login, or null before any login
     */
    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }
}
