/*
 * Holds the request and status codes shared with the backend: the SMS purpose numbers, and the
 * identity statuses as two-digit strings.
 */
package com.veltefen.eft.net;

/**
 * <p>描述：</p>接口数据
 */
public class NetCode {

    //发送短信验证码 1=登录，2=修改手机号码，3=忘记PIN码
    public static final int SMS_LOGIN = 1;
    public static final int SMS_CHANGE_PHONE = 2;
    public static final int SMS_FORGET_PIN = 3;

    public static final String ID_STATUS_NOT_ACTIVE = "01";
    public static final String ID_STATUS_NOT_GRANTED = "02";
    public static final String ID_STATUS_NORMAL = "00";

}
