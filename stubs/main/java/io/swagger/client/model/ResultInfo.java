// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

public class ResultInfo {
    private Long currentPage;
    private Long totalPages;
    private Long pageLength;
    private Long totalResults;

    public Long getCurrentPage() {
        return currentPage;
    }

    public Long getTotalPages() {
        return totalPages;
    }

    public Long getPageLength() {
        return pageLength;
    }

    public Long getTotalResults() {
        return totalResults;
    }
}
