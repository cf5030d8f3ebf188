// Stand-in for the AppLovin MAX SDK: a consent (CMP) flow error.
package com.applovin.sdk;

public class AppLovinCmpError {
    private final String message;

    AppLovinCmpError(String message) { this.message = message; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "AppLovinCmpError{" + message + "}"; }
}
