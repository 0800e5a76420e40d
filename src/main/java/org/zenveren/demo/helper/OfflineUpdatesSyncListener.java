/*
 * Callback fired once an offline-updates sync finishes, is declined or has nothing to upload.
 */
package org.zenveren.demo.helper;

public interface OfflineUpdatesSyncListener {

    public void offlineUpdatesSyncCompleted();

}
