/*
 * Subclasses the Xiaomi push receiver without overriding anything, keeping inherited behavior.
 */
package com.selroria.mylubancommon.network.PushNotification.xinge;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XMMessageReceiver extends PushMessageReceiver {
}
