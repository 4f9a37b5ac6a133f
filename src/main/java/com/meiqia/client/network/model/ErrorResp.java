/*
 * Carries an error message string, readable through getMessage but with no setter.
 */
package com.meiqia.client.network.model;

public class ErrorResp {

    private String message;

    public String getMessage() {
        return message;
    }

}
