// Stands in for the map service's generated client (io.swagger.client): a failed call, e.g. "Unauthorized (401)".
package io.swagger.client;

public class ApiException extends Exception {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
