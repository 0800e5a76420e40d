/*
 * Empty model; the status call sends just a guid query parameter.
 */
package org.zenveren.demo.api.model;

public class OfflineStatusRequest {
}
