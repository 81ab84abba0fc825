// Stand-in for ShareSDK's WechatHandlerActivity. No WeChat app is here: the request comes in the intent that starts
// the activity, extra "wx_req" = "get" (onGetMessageFromWXReq) or "show" (onShowMessageFromWXReq), with the message's
// app extra info in extra "wx_extInfo"; then the activity finishes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String req = getIntent().getStringExtra("wx_req");
        WXMediaMessage msg = new WXMediaMessage(new WXAppExtendObject(getIntent().getStringExtra("wx_extInfo")));
        if ("get".equals(req)) {
            onGetMessageFromWXReq(msg);
        } else if ("show".equals(req)) {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
