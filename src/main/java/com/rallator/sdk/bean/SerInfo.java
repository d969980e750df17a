/*
 * A role holder with five fields and no checks. InterTool.passSer posts them as uid, serId,
 * serName, role and level, with the ints turned into strings.
 */
package com.rallator.sdk.bean;

/**
 * The role a game reports through XDSdk.passSerInfo; the SDK fills in the uid (the account name).
 */
public class SerInfo {
    /**
     * Left null until the SDK fills it in; a null uid is posted as the text "null".
     */
    private String uid;
    private int serverId;
    private String serverName;
    private String gameRole;
    private int roleLevel;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGameRole() {
        return gameRole;
    }

    public void setGameRole(String gameRole) {
        this.gameRole = gameRole;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        // Every field appears, so the output is enough to log the role as sent.
        return "SerInfo{uid=" + uid + ", serverId=" + serverId + ", serverName=" + serverName
                + ", gameRole=" + gameRole + ", roleLevel=" + roleLevel + "}";
    }
}
