// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Workspace implements Serializable {
    private Long workspaceId;
    private String workspaceName;
    @SerializedName("default")
    private Boolean _default;

    public Long getWorkspaceId() {
        return workspaceId;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public Boolean getDefault() {
        return _default;
    }
}
