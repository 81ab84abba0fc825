/*
 * Singleton that applies a route. navigate stores the login status and CAS address in
 * SessionManager, sets the activity the guide screen will jump to, and keeps the url in target for
 * later reads. It also holds the FileProvider authority string.
 */
package com.selroria.lbcommon.manager;

import com.selroria.lbcommon.ui.guide.NewFunctionNavigationActivity;

public class NavigationRouter {

    private static final NavigationRouter instance = new NavigationRouter();

    /**
     * Each navigate call overwrites it, so readers see only the latest url.
     */
    public String target;

    /**
     * Authority of the app's FileProvider (declared in the manifest), for sharing files such as a
     * downloaded update package.
     */
    public String fileProviderAuthority = "com.selroria.bimview4phone.FileProvider";

    public static NavigationRouter getInstance() {
        return instance;
    }

    public void navigate(RouteParams params) {
        SessionManager.getInstance().setLoginStatus(params.loginStatus);
        SessionManager.getInstance().setCasServerAddress(params.serverAddress);
        NewFunctionNavigationActivity.setJumpActivity(params.targetActivity);
        this.target = params.url;
    }

    public static class RouteParams {
        public int loginStatus;
        public String serverAddress;
        public Class<?> targetActivity;
        public String url;

        /**
         * navigate copies each of these fields without any checks.
         */
        public RouteParams(final int loginStatus, final String address, final Class<?> targetActivity,
                           final String url) {
            this.loginStatus = loginStatus;
            this.serverAddress = address;
            this.targetActivity = targetActivity;
            this.url = url;
        }
    }
}
