/*
 * Central keys and codes shared across the app: cache keys for stored login data, the on-disk data
 * directory, and request codes that tie permission and activity results back to whoever started
 * them.
 */
package com.veltefen.eft.utils;

import java.io.File;

public class Constants {
    // 存储
    public static final String CACHE_LOGIN_PHONE = "loginPhone";        // 登录的手机号
    public static final String CACHE_USER_INFO = "userInfo";            // 用户登录信息 userInfo
    public static final String CACHE_GRANTED_TYPE = "grantedType";      // 授权类型

    // 数据持久化目录
    public static final String APP_NAME = "eft";
    public static final String BASE_DIR = APP_NAME + File.separator;

    /**
     * Computed once, when the class is first initialized, from FileUtils.getRootPath() plus the
     * app folder.
     */
    public static final String DIR_ROOT = FileUtils.getRootPath() + File.separator + BASE_DIR;

    public static final int PERMISSION_CAMERA_CODE = 500;  // 权限请求 key
    public static final int REQUEST_CODE_PIN_CODE = 1000; // Pin 界面的返回值
    public static final int REQUEST_CODE_CERTIFICATION_CODE = 1001; // 实名认证
    public static final int REQUEST_CODE_SCAN_QR_CODE = 1002; // 扫描二维码
    public static final int REQUEST_CODE_WEB_CODE = 1003; // 调用Web页面，然后返回结果进行处理

}
