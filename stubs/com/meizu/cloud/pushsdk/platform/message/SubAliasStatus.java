// Stand-in for Meizu push's SubAliasStatus: no Meizu service runs here, so none is ever made.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
