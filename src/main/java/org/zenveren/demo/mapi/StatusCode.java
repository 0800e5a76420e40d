/*
 * Integer codes compared with HTTP response status codes; OfflineService treats only SUCCESS (200)
 * as success and sends every other code to its failure path.
 */
package org.zenveren.demo.mapi;

public class StatusCode {
    public static final int ALREADY_LOGGED_IN = 202;
    public static final int APPLICATION_ERROR = 500;
    public static final int CLIENT_ERROR = 999;
    public static final int CREATED = 201;
    public static final int METHOD_NOT_ALLOWED = 405;
    public static final int NOT_ACCEPTABLE = 406;
    public static final int RESOURCE_INVALID = 400;
    public static final int RESOURCE_NOT_FOUND = 404;
    public static final int SUCCESS = 200;
    public static final int UNAUTHORIZED = 401;
}
