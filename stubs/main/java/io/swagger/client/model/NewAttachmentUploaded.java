// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class NewAttachmentUploaded {
    private String by;
    private String date;

    public void setBy(String by) {
        this.by = by;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
