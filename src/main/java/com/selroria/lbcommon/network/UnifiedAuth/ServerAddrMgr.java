/*
 * Keeps a case-insensitive registry from service name to base URL and resolves the base URL for a
 * REST method from its ServerName annotation. initServerAddr loads a full list and marks it
 * complete; add replaces single entries, and a changed CAS address wipes the whole registry and
 * clears the completion flag, so the list has to be loaded again. getRestEndpoint falls back to
 * LBBV for unannotated methods and throws when no address is registered.
 */
package com.selroria.lbcommon.network.UnifiedAuth;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lubanmobile.util.Logger;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ServerAddrMgr {

    /**
     * Keys are lowercased on every write and read, so CAS and cas name the same entry.
     */
    private ConcurrentHashMap<String, String> mapServerAddr;

    private boolean isServerURLListInitCompleted;

    static private ServerAddrMgr _instance = new ServerAddrMgr();

    public ServerAddrMgr() {
        this.mapServerAddr = new ConcurrentHashMap<String, String>();
        this.isServerURLListInitCompleted = false;
    }

    public static ServerAddrMgr Instance() {
        return _instance;
    }

    public boolean isServerURLListInitCompleted() {
        return isServerURLListInitCompleted;
    }

    /**
     * 初始化所有服务器地址
     *
     * @param serverList
     */
    public void initServerAddr(List<LoginEvent.ServerAddr> serverList) {
        if (serverList == null) {
            return;
        }

        Iterator<LoginEvent.ServerAddr> it = serverList.iterator();
        while (it.hasNext()) {
            LoginEvent.ServerAddr addr = it.next();
            if (addr.serverName == null ||
                    addr.serverURL == null) {
                continue;
            }

            // Entries lacking a name or URL are skipped; the flag is set even if nothing was
            // added, but a null list leaves it unchanged.
            mapServerAddr.put(addr.serverName.toLowerCase(), addr.serverURL);
        }

        isServerURLListInitCompleted = true;
    }
    /**
     * 更新服务器地址列表
     *
     * @param serverName
     * @param serverAddr
     */
    public void add(String serverName, String serverAddr) {
        // Changing the CAS address to a different value drops every stored address and clears the
        // flag, leaving only the new CAS entry; setting it for the first time or to the same value
        // keeps the others.
        if (serverName.equalsIgnoreCase(CSProtocol.SERVAL_NAME_CAS)) {
            String oldUrl = mapServerAddr.get(serverName.toLowerCase());

            if (oldUrl != null &&
                    !serverAddr.equals(oldUrl)) {
                    mapServerAddr.clear();
                    isServerURLListInitCompleted = false;
            }
        }
        mapServerAddr.put(serverName.toLowerCase(), serverAddr);
    }

    /**
     * 删除指定serverName的地址
     *
     * @param serverName
     */
    public void remove(String serverName) {
        mapServerAddr.remove(serverName.toLowerCase());
    }

    /**
     * 获取serverAddr根据serverName
     * @param serverName
     */
    public String get(String serverName) {
        return mapServerAddr.get(serverName.toLowerCase());
    }

    /**
     * 通过Rest方法获取服务器名称
     *
     * @param method
     */
    public static String getRestServerName(Method method) {
        String serverName = null;
        do {
            try {
                boolean isHas = method.isAnnotationPresent(ServerName.class);

                if (isHas) {
                    ServerName serverNameFieldObject = method.getAnnotation(ServerName.class);
                    // The value is read by invoking the annotation's value method reflectively;
                    // any failure is printed and yields null, as does a missing annotation.
                    Method annotationValue = ServerName.class.getDeclaredMethod("value");
                    serverName = (String) annotationValue.invoke(serverNameFieldObject);
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } while (false);


        return serverName;
    }


    /**
     * 通过Rest执行方法获取Server Url Prefix
     *
     * @param method
     */
    public String getRestEndpoint(Method method) {
        String serverAddr = null;

        do {
            if (method == null) {
                break;
            }

            String restServerName = ServerAddrMgr.getRestServerName(method);
            // 默认使用LBBV服务器地址
            if (restServerName == null) {
                restServerName = CSProtocol.SERVAL_NAME_LBBV;
            }


            if (restServerName != null) {
                serverAddr = mapServerAddr.get(restServerName.toLowerCase());
            }

            // An unregistered server is an error: the message is logged and a RuntimeException is
            // thrown, whereas a null method returns null without throwing.
            if (serverAddr == null) {
                String errMsg = String.format("network method %s , server addr not matched !", method.getName());

                Logger.log("network", errMsg);

                throw new RuntimeException(errMsg);
            }

        } while (false);

        return serverAddr;
    }
}
