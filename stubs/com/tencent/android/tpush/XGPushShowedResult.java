// Stand-in for Tencent XG push's XGPushShowedResult: the stand-in shows no notifications, so none is ever made.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
