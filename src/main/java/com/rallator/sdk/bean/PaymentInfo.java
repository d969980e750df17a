/*
 * An order holder for pay, a bean of getters and setters with no checks. The mode comes from
 * amount: when it is nonzero, count applies, and when it is zero, ratio applies. toString lists
 * every field for logs.
 */
package com.rallator.sdk.bean;

/**
 * An order as the game hands it to XDSdk.pay. A nonzero amount is a fixed price bought count
 * times; zero lets the player type the amount, which buys amount × ratio of the game currency.
 */
public class PaymentInfo {
    private int serverId;
    private String serverName;
    private String extraInfo;
    private String gameRole;
    private int roleLevel;
    private String itemName;
    /**
     * A plain int with no check, so a negative amount is stored as it is given.
     */
    private int amount;
    private int count;
    /**
     * Only the zero-amount case uses this value.
     */
    private int ratio;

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

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    @Override
    public String toString() {
        // Null strings print as "null", for example "extraInfo=null" when no extra info was set.
        return "PaymentInfo{serverId=" + serverId + ", serverName=" + serverName + ", extraInfo=" + extraInfo
                + ", gameRole=" + gameRole + ", roleLevel=" + roleLevel + ", itemName=" + itemName
                + ", amount=" + amount + ", count=" + count + ", ratio=" + ratio + "}";
    }
}
