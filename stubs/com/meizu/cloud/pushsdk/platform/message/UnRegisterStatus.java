// Stand-in for Meizu push's UnRegisterStatus: no Meizu service runs here, so none is ever made.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
