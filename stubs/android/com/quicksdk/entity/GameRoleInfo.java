/*
 * Stand-in for the channel SDK (sign-in and billing), which can't be had here and is not rebuilt.
 * The role the game reports; toString gives every field, for the log.
 */
package com.quicksdk.entity;

public class GameRoleInfo {
    private String serverID, serverName, gameRoleID, gameRoleName, gameUserLevel, vipLevel;
    private String roleCreateTime, gameRoleGender, gameRolePower, partyName, partyRoleName;
    private String professionId, profession;

    public void setServerID(String v) { serverID = v; }
    public void setServerName(String v) { serverName = v; }
    public void setGameRoleID(String v) { gameRoleID = v; }
    public void setGameRoleName(String v) { gameRoleName = v; }
    public void setGameUserLevel(String v) { gameUserLevel = v; }
    public void setVipLevel(String v) { vipLevel = v; }
    public void setRoleCreateTime(String v) { roleCreateTime = v; }
    public void setGameRoleGender(String v) { gameRoleGender = v; }
    public void setGameRolePower(String v) { gameRolePower = v; }
    public void setPartyName(String v) { partyName = v; }
    public void setPartyRoleName(String v) { partyRoleName = v; }
    public void setProfessionId(String v) { professionId = v; }
    public void setProfession(String v) { profession = v; }

    @Override
    public String toString() {
        return "server=" + serverID + "/" + serverName + " role=" + gameRoleID + "/" + gameRoleName
                + " level=" + gameUserLevel + " vip=" + vipLevel + " created=" + roleCreateTime
                + " gender=" + gameRoleGender + " power=" + gameRolePower + " party=" + partyName
                + " title=" + partyRoleName + " profession=" + professionId + "/" + profession;
    }
}
