/*
 * Lazily creates one shared JdbcAuthGateway with double-checked locking. The volatile field lets
 * other threads see the instance only after it is fully built.
 */
package com.dormeza.service;

public final class AuthGatewayFactory {
    private static volatile AuthGateway gateway;

    private AuthGatewayFactory() {
    }

    public static AuthGateway getGateway() {
        if (gateway != null) {
            return gateway;
        }
        synchronized (AuthGatewayFactory.class) {
            if (gateway == null) {
                gateway = new JdbcAuthGateway();
            }
            return gateway;
        }
    }
}
