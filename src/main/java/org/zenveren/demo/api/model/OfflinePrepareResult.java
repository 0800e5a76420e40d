/*
 * Holds the guid that status and download calls need afterwards.
 */
package org.zenveren.demo.api.model;

public class OfflinePrepareResult {
    private String guid;

    public String getGuid() {
        return guid;
    }
}
