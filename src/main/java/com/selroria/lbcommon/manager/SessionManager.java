/*
 * Holds process-wide session state in one eagerly built singleton: the CAS server address, saved
 * login parameters, the user's enterprise list and current enterprise, identity and permission
 * fields, login status, a server/local time pair and a new-version flag. Most accessors are
 * synchronized on the instance, so each single read or write is consistent. loggedIn,
 * currentEnterpriseId and the auth codes can also be reached without the lock. Enterprise lookups
 * scan the company list by id; when the list is missing or the id isn't in it, they log an error
 * and return null or -1.
 */
package com.selroria.lbcommon.manager;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.network.UnifiedAuth.ServerAddrMgr;
import com.selroria.lubanmobile.util.Logger;

import java.util.List;
import java.util.Set;

public class SessionManager {
    /**
     * Built when the class loads. The constructor is protected, but nothing shown ever reassigns
     * this field, so getInstance always returns this one object.
     */
    private static SessionManager instance = new SessionManager();

    private String casServerAddress;
    private LoginEvent.LoginParam loginParam;
    private List<LoginEvent.CompanyInfo> companyList;
    /**
     * Public, and read and written by getLoggedIn/setLoggedIn without synchronization, unlike most
     * other fields.
     */
    public boolean loggedIn;
    /**
     * Public, so it can be changed without going through the synchronized setter. It holds -100
     * until an enterprise is set.
     */
    public int currentEnterpriseId;
    private Set<String> authCodes;
    private String roleName;
    private String realname;
    private String username;
    private String deployType;
    private int loginStatus;
    /**
     * serverTime and localTimeMillis are set as a pair by ChangeEnterpriseJob and stay 0 until a
     * server time arrives.
     */
    private long serverTime = 0;
    private long localTimeMillis = 0;
    private boolean hasNewVersion;

    protected SessionManager() {
        // 默认值-100为非法的企业id
        this.currentEnterpriseId = -100;
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public synchronized void setCasServerAddress(final String address) {
        casServerAddress = address;
        // Also registers the address under "CAS", the same name ChangeEnterpriseJob's Rest
        // interface uses in @ServerName.
        ServerAddrMgr.Instance().add("CAS", address);
    }

    public final synchronized String getCasServerAddress() {
        return casServerAddress;
    }

    public synchronized void setLoginParam(final LoginEvent.LoginParam param) {
        loginParam = param;
    }

    public final synchronized LoginEvent.LoginParam getLoginParam() {
        return loginParam;
    }

    public synchronized void setCompanyList(List<LoginEvent.CompanyInfo> list) {
        companyList = list;
    }

    public final synchronized List<LoginEvent.CompanyInfo> getCompanyList() {
        return companyList;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(final boolean value) {
        loggedIn = value;
    }

    public synchronized void setCurrentEnterpriseId(final int enterpriseId) {
        this.currentEnterpriseId = enterpriseId;
    }

    public final synchronized int getCurrentEnterpriseId() {
        return this.currentEnterpriseId;
    }

    public synchronized void setRoleName(final String name) {
        this.roleName = name;
    }

    public final synchronized String getRoleName() {
        return roleName;
    }


    public synchronized void setRealname(final String name) {
        this.realname = name;
    }

    public final synchronized String getRealname() {
        return realname;
    }

    public synchronized void setUsername(final String name) {
        this.username = name;
    }

    public final synchronized String getUsername() {
        return username;
    }

    public synchronized void setDeployType(final String deploy) {
        this.deployType = deploy;
    }

    public final synchronized String getDeployType() {
        return deployType;
    }
    public final synchronized LoginEvent.CompanyInfo getCurrentCompany() {
        LoginEvent.CompanyInfo info = null;
        // Matches against currentEnterpriseId. For example, with company ids [3, 7] and current id
        // 7 it returns the second entry; with the default -100 it logs and returns null.
        List<LoginEvent.CompanyInfo> compList = getCompanyList();
        if (compList != null) {
            for (LoginEvent.CompanyInfo compInfo : compList) {
                if (compInfo.enterpriseId == this.currentEnterpriseId) {
                    info = compInfo;
                    break;
                }
            }

            if (info == null) {
                Logger.error("tracer", "can not found specified enterprise!enterpriseId:" + this.currentEnterpriseId,
                        new IllegalArgumentException("can not found specified enterprise!"));
            }

        } else {
            Logger.error("tracer", "getEnterpriseIndexInList failed!compInfoList is null!",
                    new RuntimeException("getEnterpriseIndexInList failed!compInfoList is null!"));
        }
        return info;
    }

    public final synchronized int indexOfEnterprise(int eid) {
        // Returns the position of the first company with this id; for example, ids [3, 7, 7] and
        // eid 7 give 1. -1 means the id wasn't found or there is no list, and each case is logged
        // with an exception for its stack trace.
        int i = 0;
        if (companyList != null) {
            for (LoginEvent.CompanyInfo compInfo : companyList) {
                if (compInfo.enterpriseId == eid) {
                    return i;
                }
                i++;
            }

            Logger.error("tracer", "can not found specified enterprise!enterpriseId:" + eid,
                    new IllegalArgumentException("can not found specified enterprise!"));

        } else {
            Logger.error("tracer", "getEnterpriseIndexInList failed!compInfoList is null!",
                    new RuntimeException("getEnterpriseIndexInList failed!compInfoList is null!"));
        }

        return -1;
    }
    public final synchronized LoginEvent.CompanyInfo getCompanyById(int eid) {
        int index = indexOfEnterprise(eid);
        LoginEvent.CompanyInfo companyInfo = null;
        // A missing list also yields -1, so companyList is read here only when it exists and holds
        // the id.
        if (index != -1) {
            companyInfo = companyList.get(index);
        }
        return companyInfo;
    }
    public Set<String> getAuthCodes() {
        return authCodes;
    }

    /**
     * Not synchronized. The caller's set itself is stored, so later changes to it show through
     * getAuthCodes.
     */
    public void setAuthCodes(final Set<String> authCodes) {
        this.authCodes = authCodes;
    }
    public synchronized int getLoginStatus() {
        return loginStatus;
    }

    public synchronized void setLoginStatus(final int value) {
        loginStatus = value;
    }


    public synchronized long getServerTime() {
        return serverTime;
    }

    public synchronized void setServerTime(final long time) {
        this.serverTime = time;
    }

    public synchronized long getLocalTimeMillis() {
        return localTimeMillis;
    }

    public synchronized void setLocalTimeMillis(final long localTime) {
        this.localTimeMillis = localTime;
    }

    /**
     * Whether the last update check found a newer version.
     */
    public synchronized boolean hasNewVersion() {
        return hasNewVersion;
    }

    public synchronized void setHasNewVersion(final boolean value) {
        hasNewVersion = value;
    }
}
