package com.veltefen.sdk;

/**
 * e.id 电子身份证的 Android 开发包 SDK
 */
public class VelteFenSDK {
	/**
	 * 返回 SDK 的版本号
	 * @return sdk 版本号
	 */
	public static String getSDKVersion() {
		// Fixed text, so it changes only when edited here.
		return "2.1.3";
	}
}
