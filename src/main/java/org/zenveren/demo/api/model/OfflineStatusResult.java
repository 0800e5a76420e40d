/*
 * Progress of an offline preparation as a percentage, null when absent.
 */
package org.zenveren.demo.api.model;

public class OfflineStatusResult {
    private Double percentage;

    public Double getPercentage() {
        return percentage;
    }
}
