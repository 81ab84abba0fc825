// Stand-in for Meizu push's RegisterStatus: no Meizu service runs here, so none is ever made.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
}
