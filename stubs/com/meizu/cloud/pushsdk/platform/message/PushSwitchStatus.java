// Stand-in for Meizu push's PushSwitchStatus: no Meizu service runs here, so none is ever made.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
