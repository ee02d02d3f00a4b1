package com.galridex.reader.network;

/**
 * The body and HTTP status code of one backend call, as ApiClient returns them.
 */
public class ServiceResponse {
    private final String response;
    private final int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
