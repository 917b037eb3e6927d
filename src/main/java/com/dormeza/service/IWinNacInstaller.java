/*
 * Runs the bundled iWinNac install, refresh or uninstall executable with elevation and reports
 * progress through the callback. Each action reports 20% before launching and 100% only when the
 * program exits with code 0. Any other exit code raises IllegalStateException, so callers see
 * failure as an exception rather than as a progress value.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.nio.file.Path;

public class IWinNacInstaller {
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Launching iWinNac Installer...", 20.0);
        // The path is relative to the bundled resources, and InstallerUtils resolves it.
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/install.exe");
        // Passes the executable's own folder as the second argument and blocks until the exit code
        // is returned.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac installation failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac installed successfully.", 100.0);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing iWinNac...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/refresh.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac refresh failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac refreshed successfully.", 100.0);
    }

    /**
     * Follows the same steps as install, with uninstall.exe and its own messages.
     */
    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling iWinNac...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/iWinNac/bin/uninstall.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("iWinNac uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("iWinNac removed successfully.", 100.0);
    }
}
