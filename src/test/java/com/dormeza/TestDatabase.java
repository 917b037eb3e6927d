/*
 * Gives the tests direct access to the database the program itself uses, since it connects through
 * DBConnection with the same settings. reset empties the five tables and puts configuration row 1
 * back to the values the screen assertions expect. addUser inserts a user and returns its
 * generated id. value and update run parameterized SQL for checks and seeding. Each call opens its
 * own connection and closes it before returning.
 */
package com.dormeza;

import com.dormeza.util.DBConnection;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The tests' own MariaDB database (README: DB_NAME=dormeza_test), emptied before each test.
 */
public final class TestDatabase {
    private TestDatabase() {
    }

    public static void reset() throws Exception {
        try (Connection c = DBConnection.connect(); Statement s = c.createStatement()) {
            // TRUNCATE in MariaDB also restarts the AUTO_INCREMENT counter, so the first user
            // added after a reset gets id 1. The complaint rows that AdminConsoleTest inserts with
            // user_id 2 and 3 rely on this.
            for (String table : new String[] {"users", "complaints", "user_devices", "device_change_requests", "security_audit_logs"}) {
                s.executeUpdate("TRUNCATE TABLE " + table);
            }
            // The configuration row is updated, not truncated, so row 1 must already exist. These
            // values are what the headers show as CSP SUPPORT TOOLS, RUNNING and V0.0.1.
            s.executeUpdate("UPDATE configuration SET software_name = 'CSP Support Tools', server_status = 'Running', "
                    + "latest_version = '0.0.1', maintenance_mode = FALSE WHERE id = 1");
        }
    }

    /** Stores the password as given when plainText, else as a BCrypt hash. */
    public static int addUser(String email, String password, boolean plainText, boolean approved, boolean admin, LocalDate expiry) throws Exception {
        try (Connection c = DBConnection.connect(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO users (name, email, phone, kocode, password, expiry_date, approved, is_admin) VALUES (?, ?, '9000000000', 'KO1', ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            // The name is the part of the email before '@', so an email starting "operator@" gives
            // "operator". An email with no '@' makes indexOf return -1, and substring then throws.
            ps.setString(1, email.substring(0, email.indexOf('@')));
            ps.setString(2, email);
            // Cost 4 is the lowest that jBCrypt accepts, so seeding stays fast, and BCrypt.checkpw
            // still verifies the hash.
            ps.setString(3, plainText ? password : BCrypt.hashpw(password, BCrypt.gensalt(4)));
            ps.setDate(4, Date.valueOf(expiry));
            ps.setBoolean(5, approved);
            ps.setBoolean(6, admin);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Reads the single key that the one inserted row produced.
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    /**
     * Makes an approved user with password "secret" that expires 30 days from today. The
     * dashboard's expected expiry text is computed from the same 30 days.
     */
    public static int addUser(String email, boolean admin) throws Exception {
        return addUser(email, "secret", false, true, admin, LocalDate.now().plusDays(30));
    }

    /** The first column of the first row, or null when there is none. */
    public static String value(String sql, Object... params) throws Exception {
        try (Connection c = DBConnection.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC placeholders are numbered from 1, so params[0] fills the first '?'.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // getString turns any column into text, so callers compare numbers, booleans and
                // dates as strings, such as "0" for approved or "1" for a count.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static void update(String sql, Object... params) throws Exception {
        try (Connection c = DBConnection.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
