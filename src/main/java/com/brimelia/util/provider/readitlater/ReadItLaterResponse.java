/*
 * Shared result codes for both login and save against this service.
 */
package com.brimelia.util.provider.readitlater;

public enum ReadItLaterResponse {
    OK,
    INVALID_REQUEST,
    WRONG_CREDENTIALS,
    RATE_LIMIT_EXCEEDED,
    SERVICE_ERROR,
    CLIENT_ERROR
}
