/*
 * Runs the bundled Morpho install, refresh or uninstall executable with elevation and reports
 * progress through the callback. Each action first reports 20%, then reports 100% only when the
 * program exits with code 0. A non-zero exit code is thrown as an IllegalStateException naming the
 * action and the code.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.nio.file.Path;

public class MorphoInstaller {
    
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Launching Morpho Installer...", 20.0);
        // The path is relative to the bundled resources and is resolved by InstallerUtils.
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/install.exe");
        // Passes the executable's folder as the second argument and waits for the exit code.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho installation failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho installed successfully.", 100.0);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing Morpho...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/refresh.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho refresh failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho refreshed successfully.", 100.0);
    }

    /**
     * Same steps as install, using uninstall.exe.
     */
    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling Morpho...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Morpho/bin/uninstall.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Morpho uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("Morpho removed successfully.", 100.0);
    }
}
