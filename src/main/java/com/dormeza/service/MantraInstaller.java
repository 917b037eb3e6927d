/*
 * Runs the bundled Mantra install, refresh or uninstall executable with elevation and reports
 * progress through the callback. Each action reports 20% before launching and 100% only after a
 * zero exit code. Any other exit code raises IllegalStateException carrying that code, and no
 * further progress is reported.
 */
package com.dormeza.service;

import com.dormeza.util.InstallerUtils;

import java.nio.file.Path;

public class MantraInstaller {
    public static void install(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Launching Mantra Installer...", 20.0);
        // InstallerUtils resolves this path, which is relative to the bundled resources.
        Path exePath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/install.exe");
        // The second argument is the executable's own folder. The call blocks until the program's
        // exit code comes back.
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra installation failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra installed successfully.", 100.0);
    }

    public static void refresh(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Refreshing Mantra...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/refresh.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra refresh failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra refreshed successfully.", 100.0);
    }

    /**
     * Mirrors install, with uninstall.exe and its own messages.
     */
    public static void uninstall(InstallerUtils.ProgressCallback callback) throws Exception {
        callback.onProgress("Uninstalling Mantra...", 20.0);
        Path exePath = InstallerUtils.resolveResourcePath("exes/Mantra/bin/uninstall.exe");
        int exitCode = InstallerUtils.runElevated(exePath.toString(), exePath.getParent().toString());
        if (exitCode != 0) {
            throw new IllegalStateException("Mantra uninstall failed with exit code " + exitCode);
        }
        callback.onProgress("Mantra removed successfully.", 100.0);
    }
}
