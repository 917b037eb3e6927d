package com.dormeza.util;

import java.io.IOException;

/**
 * The SECURE BROWSER card's "Add to Desktop": one desktop shortcut to the installed Chrome.
 */
public final class BrowserUtility {
    private BrowserUtility() {
    }

    public static void addDesktopShortcut() throws Exception {
        String chromePath = InstallerUtils.findChromePath();
        // Without Chrome no shortcut is written, and the exception message is what the caller can
        // show.
        if (chromePath == null) {
            throw new IOException("Chrome was not found.");
        }
        // The shortcut is named Secure Browser, which the tests read back as Desktop/Secure
        // Browser.lnk.
        InstallerUtils.createShortcut("Secure Browser", chromePath, "", "Secure Browser", null);
    }
}
