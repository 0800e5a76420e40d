/*
 * One locally stored attachment: the layer id and primary id of its feature, its
 * AttachmentsCollection metadata, a local file path, and two row ids. AttachmentsDAO sets rowId on
 * insert and on load; until then it is 0. offlineUpdateRowId is written to the table as it stands,
 * so callers set it before inserting.
 */
package org.zenveren.demo.db;

import io.swagger.client.model.AttachmentsCollection;

public class AttachmentEntry {
    private long rowId;
    private long offlineUpdateRowId;
    private long layerId;
    private String primaryId;
    private AttachmentsCollection attachment;
    private String filePath;

    /**
     * Leaves every field at its default, including a null attachment, which toString and
     * AttachmentsDAO.insertEntry both need set.
     */
    public AttachmentEntry() {

    }

    /**
     * Row ids stay 0 here; insertEntry fills rowId after the insert.
     */
    public AttachmentEntry(long layerId, String primaryId, AttachmentsCollection attachment, String filePath) {
        this.layerId = layerId;
        this.primaryId = primaryId;
        this.attachment = attachment;
        this.filePath = filePath;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public AttachmentsCollection getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachmentsCollection attachment) {
        this.attachment = attachment;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getOfflineUpdateRowId() {
        return offlineUpdateRowId;
    }

    public void setOfflineUpdateRowId(long offlineUpdateRowId) {
        this.offlineUpdateRowId = offlineUpdateRowId;
    }

    public long getLayerId() {
        return layerId;
    }

    public void setLayerId(long layerId) {
        this.layerId = layerId;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    /**
     * Shows the attachment caption; the attachment must be non-null first.
     */
    @Override
    public String toString() {
        return this.getAttachment().getCaption();
    }
}
