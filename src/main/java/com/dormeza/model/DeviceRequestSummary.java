/*
 * Holds one pending device change request for display. JdbcAuthGateway fills it through the
 * six-argument constructor, and callers read it only through getters because the class has no
 * setters.
 */
package com.dormeza.model;

public class DeviceRequestSummary {
    private long id;
    /**
     * The gateway sets this as the user's name followed by the email in parentheses.
     */
    private String userDisplay;
    private String approvedDevice;
    private String requestedDevice;
    private String reason;
    private String requestedAt;

    /**
     * Leaves id at 0 and every string field null.
     */
    public DeviceRequestSummary() {
    }

    public DeviceRequestSummary(long id, String userDisplay, String approvedDevice,
                                String requestedDevice, String reason, String requestedAt) {
        this.id = id;
        this.userDisplay = userDisplay;
        this.approvedDevice = approvedDevice;
        this.requestedDevice = requestedDevice;
        this.reason = reason;
        this.requestedAt = requestedAt;
    }

    public long getId() { return id; }
    public String getUserDisplay() { return userDisplay; }
    public String getApprovedDevice() { return approvedDevice; }
    public String getRequestedDevice() { return requestedDevice; }
    public String getReason() { return reason; }
    public String getRequestedAt() { return requestedAt; }
}
