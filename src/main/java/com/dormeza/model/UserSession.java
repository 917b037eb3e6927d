package com.dormeza.model;

import java.time.LocalDate;

/**
 * The signed-in user as the login found it, with the device and binding version that the session
 * checks compare against the database.
 */
public class UserSession {
    private final int id;
    private final String email;
    private final String name;
    /**
     * Read once at login; a renewal or expiry afterwards does not change this object.
     */
    private final LocalDate expiryDate;
    private final boolean admin;
    private final String devicePublicId;
    /**
     * Captured at login and never updated here, so a binding change made later shows up only as a
     * difference from the database.
     */
    private final long deviceBindingVersion;

    public UserSession(int id, String email, String name, LocalDate expiryDate, boolean admin,
                       String devicePublicId, long deviceBindingVersion) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.expiryDate = expiryDate;
        this.admin = admin;
        this.devicePublicId = devicePublicId;
        this.deviceBindingVersion = deviceBindingVersion;
    }

    public int getId() { return id; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public LocalDate getExpiryDate() { return expiryDate; }
    public boolean isAdmin() { return admin; }
    public String getDevicePublicId() { return devicePublicId; }
    public long getDeviceBindingVersion() { return deviceBindingVersion; }

    /**
     * The name when one is stored, else the email, so menus and greetings never show a blank.
     */
    public String getDisplayName() {
        // A name of only spaces also falls back to the email.
        return name != null && !name.isBlank() ? name : email;
    }
}
