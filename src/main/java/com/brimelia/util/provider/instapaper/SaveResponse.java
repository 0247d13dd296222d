/*
 * Outcomes of saving a page, passed to the save callback.
 */
package com.brimelia.util.provider.instapaper;

public enum SaveResponse {
    SUCCESS,
    BAD_REQUEST,
    WRONG_CREDENTIALS,
    SERVICE_ERROR,
    CLIENT_ERROR
}
