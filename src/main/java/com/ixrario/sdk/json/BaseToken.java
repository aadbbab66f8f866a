/*
 * Holds a secret and a token as mutable strings with plain getters and setters; both stay null
 * until set.
 */
package com.ixrario.sdk.json;

public class BaseToken {

    String Secret;

    String Token;

    public String getSecret() {
        return Secret;
    }

    public String getToken() {
        return Token;
    }

    public void setSecret(String secret) {
        Secret = secret;
    }

    public void setToken(String token) {
        Token = token;
    }
}
