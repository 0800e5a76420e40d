// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import org.joda.time.DateTime;

public class AttachmentsCollectionUploaded {
    private String by;
    private DateTime date;

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }
}
