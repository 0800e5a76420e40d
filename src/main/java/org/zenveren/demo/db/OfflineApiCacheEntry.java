/*
 * Holds one cached API response in memory together with the request it answers, its database row
 * id and the time it was modified. A new entry starts with the current time as its modified date.
 */
package org.zenveren.demo.db;

import java.util.Date;

public class OfflineApiCacheEntry {

    // Length of the token value following "token=" in a request
    private static final int TOKEN_LENGTH = 36;

    private long rowId;
    private String request;
    private String response;
    private Date modifiedDate = new Date();


    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    /**
     * Stores the request with its token value cut out, so requests that differ only in that value
     * end up with the same stored request string.
     */
    public void setRequestAndRemoveToken(String request){
        this.request = removeToken(request);
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    private String removeToken(String originalRequest) {
        if (originalRequest == null) {
            return null;
        }
        if (originalRequest.isEmpty()) {
            return "";
        }
        int tokenStart = originalRequest.indexOf("token=");
        if (tokenStart < 0) {
            return originalRequest;
        }
        // Example: for "/api?token=" followed by 36 characters and then "&x=1", tokenStart is 5
        // and tokenEnd is 47, so the result is "/api?token=&x=1". Only the first "token=" is
        // handled, and a value shorter than 36 characters leaves the request unchanged.
        int tokenEnd = tokenStart + 6 + TOKEN_LENGTH;
        if (originalRequest.length() < tokenEnd) {
            return originalRequest;
        }

        StringBuilder original = new StringBuilder(originalRequest);
        StringBuilder without = new StringBuilder();
        without.append(original.substring(0, tokenStart + 6));
        without.append(original.substring(tokenEnd));
        return without.toString();
    }


}
