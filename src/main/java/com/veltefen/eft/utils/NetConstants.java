/*
 * Holds the server base addresses and the relative paths of the service endpoints and H5 pages the
 * app calls. DEV, RELEASE and DEV1 end with '/', while the endpoint and page paths have no leading
 * slash. A full URL is therefore one base plus one path, for example DEV + LOGIN. eFT is the one
 * base without a trailing slash and pairs with EFT_EHOUSE instead.
 */
package com.veltefen.eft.utils;

public class NetConstants {
    public static final String eFT = "https://portal.example:8080/ehouse";
    public static final String RELEASE = "https://203.0.113.10:29090/eidissue/vals/"; // 正式版本
    public static final String DEV = "https://portal.example:8080/ehouse/vals/"; // 开发版本
    public static final String DEV1 = "https://203.0.113.20:8087/eidissue/vals/"; // 开发版本 1
    public static final String AUTH_URL = "https://auth-server.example/";

    /**
     * Starts with '/' and ends with '?', so eFT + EFT_EHOUSE yields a URL to which query
     * parameters can be appended directly.
     */
    public static final String EFT_EHOUSE = "/vals/city/service/index.do?";

    /**
     * Reads the system property on every call, so setting eid.base_url at runtime changes what
     * later calls return. It can only return that value or DEV, never RELEASE or DEV1.
     */
    public static String getBaseUrl() {
        return System.getProperty("eid.base_url", DEV); // the configured address, DEV when none is set
    }

    /**
     * From here on, each path is relative and is joined to a base that already ends in '/'. The PC
     * variants differ from their phone counterparts only by the extra app/pc/ segment.
     */
    public static final String ESEEID_SIGNPACKET = "app/public/service/reqSignVerify.do"; // ESE eID 签名包验证代包服务
    public static final String ESEEID_REQPACKET = "app/public/service/reqSignPacker.do"; // Ese eID 发送签名包
    public static final String WANG_GE = "app/service/wangge.do"; // 注册网格
    public static final String APK_VERSION = "system/apkversion.do"; // 获取 Android apk 版本信息
    public static final String GET_SMS_CODE_BY_PHONE = "system/getSMSCodeByPhone.do";       // 获取短信验证码
    public static final String AUTHENTICATE = "app/public/service/authenticate.do";       //获取授权
    public static final String SETPIN = "app/register/setpin.do";       //设置 Pin 码
    public static final String PORTRAITCMP = "app/register/portraitcmp.do";       //活体检测
    public static final String PORTRAITCMP_PC = "app/pc/register/portraitcmp.do";       //活体检测PC
    public static final String SETPIN_PC = "app/pc/register/setpin.do";       //设置PIN码PC
    public static final String VERIFY_PIN = "app/activate/verifypin.do";
    public static final String EID_INTRODUCTION = "app/upgrade/eid_introduction.html";
    public static final String SEND_ISSUE_INFO = "app/upgrade/sendissueinfo.do";
    public static final String DO_ACTIVATE = "app/activate/doactivate.do";
    public static final String LOGIN = "app/multiterminal/login.do";
    public static final String PUSH_VERIFY_PIN = "app/thirdauth/push/verifypin.do";       // 推送消息验证PIN码
    public static final String SERVICE_LIST = "app/authrization/list.do";       // 业务列表
    public static final String QRCODE_SHOW = "app/qrcode/show.do"; // 扫描二维码
    public static final String REGISTER_SCAN = "app/pc/register/checktoken.do"; //PC 扫码登录
    public static final String UPDATE_PIN = "app/changepin/updatepin.do"; // 设置新 pin 码
    public static final String CHANGE_PH_NUM_VERIFY_PIN = "app/changephnum/verifypin.do";       // 更换手机号 验证 PIN 码
    public static final String CHANGE_PH_NUM_CHANGE = "app/changephnum/change.do";       // 更换手机号 更换
    public static final String CHANGE_PH_NUM_PORTRAITCMP = "app/changephnum/portraitcmp.do";       // 更换手机号 活体检测
    public static final String FORGOTPIN_RESETPIN = "app/forgotpin/resetpin.do";       // 忘记密码 重置 PIN
    public static final String FORGOTPIN_PORTRAITCMP = "app/forgotpin/portraitcmp.do";       // 忘记密码 活体检测
    public static final String SUBMIT_ID_INFO = "app/register/submitidinfo.do";       // 提交身份证信息
    public static final String UPGRADE_BYEID = "app/upgrade/byeid.do"; // 使用 Eid 实名
    // h5 页面地址
    public static final String H5_CREDIBILITY = "app/common/credibility.html";
    public static final String H5_ABOUT_EID = "app/common/about.html";
    public static final String H5_EID_INTRODUCTION = "app/common/eid_introduction.html";
    public static final String H5_COMMON_PRIVACY = "app/common/privacy.html";
    public static final String H5_COMMON_PRIVACY_A = "app/common/privacy_a.html";
}
