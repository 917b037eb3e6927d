package com.dormeza.model;

/**
 * Outcome of one login: the message is meant for the user, and the session is set on success.
 */
public class LoginResult {
    private final boolean success;
    private final String message;
    private final UserSession session;

    /**
     * The session is meant to be set only on success, and nothing here checks that the two agree.
     */
    public LoginResult(boolean success, String message, UserSession session) {
        this.success = success;
        this.message = message;
        this.session = session;
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    /**
     * May be null after a refused login, so check isSuccess first.
     */
    public UserSession getSession() { return session; }
}
