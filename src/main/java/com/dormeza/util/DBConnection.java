package com.dormeza.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a new MariaDB connection per call; callers close it. Where the database lives is a
 * setting (DB_URL, DB_USER, DB_PASSWORD), so no address is fixed in code.
 */
public final class DBConnection {
    /**
     * Used when DB_URL is unset or blank, and points at a local server.
     */
    private static final String DEFAULT_URL = "jdbc:mariadb://localhost/dormeza";

    private DBConnection() {
    }

    /**
     * Each call opens a new connection; the tests close theirs with try-with-resources.
     */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(setting("DB_URL", DEFAULT_URL),
                setting("DB_USER", "dormeza"), setting("DB_PASSWORD", ""));
    }

    private static String setting(String key, String fallback) {
        String value = System.getenv(key);
        // Unset and whitespace-only variables both give the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }
}
