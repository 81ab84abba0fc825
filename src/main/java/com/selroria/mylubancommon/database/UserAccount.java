/*
 * Holds one signed-in account as UserInfoDao stores it in USER_INFO: user name, password, server
 * address, real name and icon file id, plus the row id key.
 */
package com.selroria.mylubancommon.database;

/**
 * 登录过的账号
 */
public class UserAccount {

    /**
     * Null before insert; UserInfoDao then sets it to the new row id.
     */
    private Long id;
    private String userName;
    private String password;
    private String serverAddr;
    private String realName;
    /**
     * Stored in the USER_ICON_FILE_ID column.
     */
    private String userIconFileID;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserIconFileID() {
        return userIconFileID;
    }

    public void setUserIconFileID(String userIconFileID) {
        this.userIconFileID = userIconFileID;
    }
}
