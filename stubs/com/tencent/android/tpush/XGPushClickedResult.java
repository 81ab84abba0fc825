// Stand-in for Tencent XG push's XGPushClickedResult: the stand-in shows no notifications, so none is ever made.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
