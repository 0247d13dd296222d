/*
 * Outcomes of a login attempt, passed to the login callback.
 */
package com.brimelia.util.provider.instapaper;

public enum LoginResponse {
    OK,
    WRONG_CREDENTIALS,
    SERVICE_ERROR,
    CLIENT_ERROR
}
