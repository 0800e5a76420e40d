// Stands in for the map service's generated client (io.swagger.client).
package io.swagger.client.model;

import java.util.List;

public class OKResponseAuthLoginResult {
    private Long userId;
    private String userName;
    private List<Workspace> workspaces;
    private List<Role> roles;

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public List<Workspace> getWorkspaces() {
        return workspaces;
    }

    public List<Role> getRoles() {
        return roles;
    }
}
