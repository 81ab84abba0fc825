/*
 * Receives app-wide broadcasts by action string and maps each to a handler: account switch,
 * enterprise switch, logout, incoming push and login from another device. Null or unlisted actions
 * are ignored. Handlers look up module services through ServiceLocator and skip any that return
 * null. The handlers are protected, so subclasses can override each reaction.
 */
package com.selroria.myluban.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libmodulebridge.module.service.IBBSService;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IBossService;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.module.service.IDrawingService;
import com.selroria.libmodulebridge.module.service.IFriendService;
import com.selroria.libmodulebridge.module.service.IInspectService;
import com.selroria.libmodulebridge.module.service.ITaskService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.cache.DocDownloadCache;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.cache.SharedDataCache;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import com.selroria.mylubancommon.network.PushNotification.PushService;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;

import java.util.List;

public class BvEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
		case "com.selroria.account.changed":
			onAccountChanged(intent.getStringExtra("userName"));
			break;
		case "com.selroria.enterprise.changed":
			// A missing eid extra yields -1, which is still saved to AppPrefs before
			// onEnterpriseChanged runs.
			int enterpriseId = intent.getIntExtra("eid", -1);
			AppPrefs.saveCurrentEntId(enterpriseId);
			onEnterpriseChanged(enterpriseId);
			break;
		case "com.selroria.account.logout":
			onAccountLogout(intent);
			break;
		case "com.selroria.ACTION_PUSH_MESSAGE_COME":
			onPushMessageCome(context, intent);
			break;
		case "com.selroria.ACTION_USER_LOGIN_OTHER_PLACE":
			onLoginOtherPlace(context, intent);
			break;
		}
	}

	/**
	 * 切换账号时触发
	 *
	 * @param accountName 账号名
	 */
	protected void onAccountChanged(String accountName) {
		// Only the friend module's caches are released on an account switch.
		IFriendService friendService = ServiceLocator.getFriendService();
		if (friendService != null) {
			friendService.releaseCaches();
		}
	}

	/**
	 * 切换企业时触发
	 *
	 * @param enterpriseId 企业ID
	 */
	protected void onEnterpriseChanged(int enterpriseId) {
		// Every cache is dropped first, and feature permissions are reloaded last from the
		// session's current auth codes.
		IBimService bimService = ServiceLocator.getBimService();
		if (bimService != null) {
			bimService.clearCaches();
		}
		//清理共享数据缓存
		SharedDataCache.release();
		//清理图纸文件下载状态缓存
		DocDownloadCache.release();
		//清理用户状态
		AppState.release();
		// The inspect cache is cleared only for the ENTERPRISE product type; other product types
		// leave it as is.
		if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
			//清理巡检缓存
			IInspectService inspectService = ServiceLocator.getInspectService();
			if (inspectService != null) {
				inspectService.clearCache();
			}
		}
		//清理筛选缓存
		FilterCache.release();
		//清理组件缓存
		BranchCache.getInstance().clearCompList();
		//清理单体缓存
		BranchCache.getInstance().clearBranchNodes();

		//清理图纸相关缓存
		IDrawingService drawingService = ServiceLocator.getDrawingService();
		if (drawingService != null) {
			drawingService.clearDrawingCache();
		}
		//清理任务相关缓存
		ITaskService taskService = ServiceLocator.getTaskService();
		if (taskService != null) {
			taskService.clearCache();
		}
		//清理bbs相关缓存
		IBBSService bbsService = ServiceLocator.getBBSService();
		if (bbsService != null) {
			bbsService.release();
		}
		//清理boss相关缓存
		IBossService bossService = ServiceLocator.getBossService();
		if (bossService != null) {
			bossService.releaseCaches();
		}
		//清理co相关缓存
		ICoService coService = ServiceLocator.getCoService();
		if (coService != null) {
			coService.clearCache();
		}
		//重新加载企业权限
		FeaturePermission.getInstance().loadPermissions(SessionManager.getInstance().getAuthCodes());
	}

	/**
	 * 账号注销时触发
	 *
	 * @param intent intent
	 */
	protected void onAccountLogout(Intent intent) {
		// 清除所有的推送消息
		clearNotifications(intent);
		// The download manager is freed only after notifications are cancelled and push is
		// stopped.
		ProjDocDownloadMgr.free();
	}

	/**
	 * 清除用户下所有企业的推送消息
	 */
	protected void clearNotifications(Intent intent) {
		NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(AppContext.getContext().NOTIFICATION_SERVICE);
		// The companyInfo extra may be absent; then no notifications are cancelled, but push is
		// still stopped below.
		List<LoginEvent.CompanyInfo> companyList = (List<LoginEvent.CompanyInfo>) intent.getSerializableExtra("companyInfo");
		// 清除各个企业推送标识
		if (companyList != null && !companyList.isEmpty()) {
			for (LoginEvent.CompanyInfo info : companyList) {
				// Each enterprise id is used as the notification id, so only notifications posted
				// under those ids are removed.
				nm.cancel(info.enterpriseId);
			}
		}
		// 停止推送
		PushService.stop(AppContext.getContext());

	}

	protected void onPushMessageCome(Context context, Intent intent) {
		// News is requested only when a login exists and a current enterprise id other than -1 is
		// set.
		if (SessionManager.getInstance().getLoginParam() != null) {
			int entId = SessionManager.getInstance().getCurrentEnterpriseId();
			if (entId != -1) {
				IBimService bimService = ServiceLocator.getBimService();
				if (bimService != null) {
					bimService.requestCompanyNews(entId);
				}
			}
		}
	}

	protected void onLoginOtherPlace(Context context, Intent intent) {
		// Only push is stopped here; caches and notifications are left as they are.
		PushService.stop(AppContext.getContext());
	}
}
