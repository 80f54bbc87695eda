/*
 * Int codes for EidCardException, grouped by hundreds: card type, activation, algorithm and data,
 * PIN, card calls, BLE, and 900 for unknown. They are separate from DcReader's long codes, which
 * carry the 0xE0150000 prefix.
 */
package com.veltefen.sdk;

/**
 * 定义 e.id 电子身份证 API 接口中执行调用异常时的异常事件类型。
 * 抛出异常时都是由 EidCardException 为抛出例外，并返回异常号码和异常说明项。
 * 
 */
public final class  ErrorCodes {
	public static final int ERR_UNKNOW = 900;
	public static final int ERR_CARD_NOT_EID = 100;
	public static final int ERR_CARD_NOT_NUB = 101;
	public static final int ERR_CARD_UNACTIVATED = 200;
	public static final int ERR_PIN = 400;
	public static final int ERR_PIN_ISLOCK =401;
	public static final int  ERR_CARD_CALL = 500;
	public static final int ERR_ALG_UNSUPPORTED = 300;
	public static final int ERR_DATA_LENGTH = 301;
	public static final int ERR_DATA_CONTENT = 302;
	public static final int ERR_BLE_INIT = 600;
	public static final int ERR_BLE_NOT_CONNECTED = 601;
}
