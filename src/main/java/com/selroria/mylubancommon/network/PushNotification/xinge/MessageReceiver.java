package com.selroria.mylubancommon.network.PushNotification.xinge;

import android.content.Context;

import com.selroria.lubanmobile.util.Logger;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * Handles Tencent push callbacks by logging only, under tag "zt". Messages and clicks trigger no
 * other action.
 */
public class MessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult result) {
		Logger.d("zt", "--------------------onRegisterResult--------------------");
		// result is used without a null check, so a null result throws here.
		Logger.d("zt", "errorCode : " + errorCode + "\n" + result.toString());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		Logger.d("zt", "--------------------onUnregisterResult--------------------");
		Logger.d("zt", "errorCode : " + errorCode);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		Logger.d("zt", "--------------------onSetTagResult--------------------");
		Logger.d("zt", "errorCode : " + errorCode + "\ntagName : " + tagName);
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		Logger.d("zt", "--------------------onDeleteTagResult--------------------");
		Logger.d("zt", "errorCode : " + errorCode + "\ntagName : " + tagName);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Logger.d("zt", "--------------------onTextMessage--------------------");
		// A null message would throw here. Only its toString output is logged.
		Logger.d("zt",message.toString());
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {
		Logger.d("zt", "--------------------onNotifactionClickedResult--------------------");
		Logger.d("zt",result.toString());
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {
		Logger.d("zt", "--------------------onNotifactionShowedResult--------------------");
		Logger.d("zt",result.toString());
	}
}
