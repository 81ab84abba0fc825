/*
 * Receives callbacks from the XG push SDK and does nothing with them beyond logging under the "zt"
 * tag. Each handler writes a banner line with the callback name, then the error code, the tag name
 * or the result object's toString. No state is kept and nothing is forwarded, so text messages and
 * notification clicks have no further effect here.
 */
package com.selroria.mylubancommon.network.PushNotification.xinge;

import android.content.Context;

import com.selroria.lubanmobile.util.Logger;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class MessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult result) {
		Logger.log("zt", "--------------------onRegisterResult--------------------");
		// The error code and the result text share one log entry, separated by a newline; result
		// is dereferenced, so it must be non-null.
		Logger.log("zt", "errorCode : " + errorCode + "\n" + result.toString());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		Logger.log("zt", "--------------------onUnregisterResult--------------------");
		Logger.log("zt", "errorCode : " + errorCode);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		Logger.log("zt", "--------------------onSetTagResult--------------------");
		Logger.log("zt", "errorCode : " + errorCode + "\ntagName : " + tagName);
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		Logger.log("zt", "--------------------onDeleteTagResult--------------------");
		Logger.log("zt", "errorCode : " + errorCode + "\ntagName : " + tagName);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Logger.log("zt", "--------------------onTextMessage--------------------");
		Logger.log("zt",message.toString());
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {
		Logger.log("zt", "--------------------onNotifactionClickedResult--------------------");
		Logger.log("zt",result.toString());
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {
		Logger.log("zt", "--------------------onNotifactionShowedResult--------------------");
		Logger.log("zt",result.toString());
	}
}
