/*
 * Plain result of HttpUtil's requests: status code, status message and body text.
 */
package org.zenveren.demo.util;

public class HttpUtilResponse {
    public int statusCode;
    public String statusMessage;
    public String content;
}
