/*
 * Builds the identity this client presents at login from two sources: a persistent random public
 * id and secret kept in a properties file, and a hardware fingerprint read through PowerShell.
 * getOrCreateIdentity loads the file, creates and saves both values when either is missing, then
 * hashes the secret and the fingerprint string with sha256Hex. The secret itself never goes into
 * the returned DeviceIdentity; only its SHA-256 hex digest does. The fingerprint is recomputed on
 * every call rather than stored.
 */
package com.dormeza.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class DeviceIdentityService {
    /**
     * Folder and file names under the base directory that resolveDeviceFile picks.
     */
    private static final String APP_DIR = "DORMEZA";
    private static final String DEVICE_FILE = "device.properties";
    /**
     * If either key is renamed, existing files look incomplete and a new identity is generated.
     */
    private static final String KEY_DEVICE_PUBLIC_ID = "device.publicId";
    private static final String KEY_DEVICE_SECRET = "device.secret";

    private DeviceIdentityService() {
    }

    /**
     * A missing file is treated like an empty one. This method throws IOException when the file
     * cannot be read or written.
     */
    public static DeviceIdentity getOrCreateIdentity() throws IOException {
        Path devicePath = resolveDeviceFile();
        Properties properties = new Properties();
        if (Files.exists(devicePath)) {
            try (InputStream inputStream = Files.newInputStream(devicePath)) {
                properties.load(inputStream);
            }
        }

        String publicId = trimToNull(properties.getProperty(KEY_DEVICE_PUBLIC_ID));
        String secret = trimToNull(properties.getProperty(KEY_DEVICE_SECRET));

        // If either value is absent or blank, both are replaced, so a half-filled file produces a
        // new device identity. The new pair is written back so that later calls reuse it.
        if (publicId == null || secret == null) {
            publicId = UUID.randomUUID().toString();
            secret = generateSecret();
            properties.setProperty(KEY_DEVICE_PUBLIC_ID, publicId);
            properties.setProperty(KEY_DEVICE_SECRET, secret);

            // The folder may not exist on first run, so it is created first; otherwise
            // newOutputStream would fail.
            Files.createDirectories(devicePath.getParent());
            try (OutputStream outputStream = Files.newOutputStream(devicePath)) {
                properties.store(outputStream, "DORMEZA device identity");
            }
        }

        String fingerprintSource = collectFingerprintSource();
        String fingerprintHash = sha256Hex(fingerprintSource);
        String secretHash = sha256Hex(secret);

        // Uses the host name when COMPUTERNAME is set and not blank, and the user name otherwise.
        // Both go through normalize, so " My PC " becomes "mypc".
        String deviceName = normalize(readEnv("COMPUTERNAME"));
        if (deviceName.isBlank()) {
            deviceName = normalize(System.getProperty("user.name", "unknown-user"));
        }

        // "Windows" is used only when the os.name property is unset.
        return new DeviceIdentity(publicId, secretHash, fingerprintHash, deviceName, System.getProperty("os.name", "Windows"));
    }

    /**
     * APPDATA wins when it is set and not blank.
     */
    private static Path resolveDeviceFile() {
        String appData = readEnv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, APP_DIR, DEVICE_FILE);
        }
        // Used when APPDATA is absent, giving for example ~/.dormeza/device.properties.
        return Path.of(System.getProperty("user.home"), "." + APP_DIR.toLowerCase(Locale.ROOT), DEVICE_FILE);
    }

    /**
     * 32 random bytes encode to a 44-character Base64 string.
     */
    private static String generateSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Joins four hardware values and the normalized host name with "|". For example,
     * "uuid|unavailable|unavailable|unavailable|host" results when only the first query prints a
     * value. Any failure leaves the placeholders in place, so the result always has five fields.
     */
    private static String collectFingerprintSource() {
        List<String> parts = new ArrayList<>();
        String command = "[string](Get-CimInstance Win32_ComputerSystemProduct -ErrorAction SilentlyContinue).UUID; "
                + "[string](Get-CimInstance Win32_BIOS -ErrorAction SilentlyContinue).SerialNumber; "
                + "[string](Get-CimInstance Win32_BaseBoard -ErrorAction SilentlyContinue).SerialNumber; "
                + "[string](Get-CimInstance Win32_OperatingSystem -ErrorAction SilentlyContinue).SerialNumber";

        ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", command);
        // Merging stderr into stdout leaves a single stream to read.
        builder.redirectErrorStream(true);

        // Slot order matches the four queries in the command.
        String[] hardwareIds = {"unavailable", "unavailable", "unavailable", "unavailable"};
        try {
            Process process = builder.start();
            // Waits at most 10 seconds. Output is read only after the process has exited with code
            // 0.
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            if (finished && process.exitValue() == 0) {
                try (InputStream is = process.getInputStream()) {
                    String output = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    // Line i fills slot i. Blank lines keep "unavailable", and any lines after the
                    // fourth are ignored.
                    String[] lines = output.split("\\r?\\n");
                    for (int i = 0; i < Math.min(lines.length, 4); i++) {
                        String val = normalize(lines[i]);
                        if (!val.isBlank()) {
                            hardwareIds[i] = val;
                        }
                    }
                }
            } else if (!finished) {
                // A process still running at the timeout is killed, and all four slots stay
                // "unavailable".
                process.destroyForcibly();
            }
        } catch (Exception ignored) {
            // Fallback to "unavailable" for hardware IDs if PowerShell fails
        }

        for (String id : hardwareIds) {
            parts.add(id);
        }

        // Still include hostname as a secondary factor
        parts.add(normalize(readEnv("COMPUTERNAME")));

        return String.join("|", parts);
    }

    private static String readEnv(String key) {
        return System.getenv(key);
    }

    /**
     * Null becomes the empty string. Otherwise all whitespace is removed and letters are
     * lowercased in the root locale, so the result does not depend on the system locale.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Maps null, empty and whitespace-only values to null, so a blank key is handled the same as a
     * missing one.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Public so that other code can hash values the same way. The result is 64 lowercase hex
     * characters, two per digest byte. Any failure is rethrown as an unchecked exception.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x keeps leading zeros, so byte 0x0a appends "0a" rather than "a", and a
                // negative byte such as -1 appends "ff".
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to hash device identity.", e);
        }
    }

    /**
     * Value passed to AuthGateway calls. It carries the raw public id but only hashes of the
     * secret and the fingerprint.
     */
    public static final class DeviceIdentity {
        private final String publicId;
        private final String secretHash;
        private final String fingerprintHash;
        private final String deviceName;
        private final String osName;

        public DeviceIdentity(String publicId, String secretHash, String fingerprintHash, String deviceName, String osName) {
            this.publicId = publicId;
            this.secretHash = secretHash;
            this.fingerprintHash = fingerprintHash;
            this.deviceName = deviceName;
            this.osName = osName;
        }

        public String getPublicId() {
            return publicId;
        }

        public String getSecretHash() {
            return secretHash;
        }

        public String getFingerprintHash() {
            return fingerprintHash;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getOsName() {
            return osName;
        }
    }
}
