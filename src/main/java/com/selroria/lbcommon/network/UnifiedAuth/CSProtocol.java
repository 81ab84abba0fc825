/*
 * Service names used as ServerAddrMgr keys and ServerName values; lookups lowercase them, so
 * letter case does not matter.
 */
package com.selroria.lbcommon.network.UnifiedAuth;

public class CSProtocol {
    //服务器服务名称
    public static final String SERVAL_NAME_CAS = "CAS";
    public static final String SERVAL_NAME_LBBV = "LBBV";
    public static final String SERVAL_NAME_CO = "bimco";
    public static final String SERVAL_NAME_PDSCOMMON = "pdscommon";
    public static final String SERVAL_NAME_FEEDBACK = "feedback";

}
