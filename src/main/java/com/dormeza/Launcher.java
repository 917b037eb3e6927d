/*
 * Forwards the arguments unchanged to App.main, which handles elevation and JavaFX startup.
 */
package com.dormeza;

public class Launcher {
    public static void main(String[] args) {
        App.main(args);
    }
}
