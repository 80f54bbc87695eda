/*
 * Reads device facts: a hashed identifier built from IMEI values, a three-state NFC status, and an
 * installer launch for a downloaded APK. Every method is static, takes the caller's Context and
 * keeps no state between calls.
 */
package com.veltefen.eft.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 设备相关工具：唯一设备ID、NFC 状态、安装 APK
 */

public class DevicesUtils {

    /**
     * Collects IMEI digits into one string and returns Des.md5 of it; without READ_PHONE_STATE
     * nothing is appended, so every such device hashes the same empty source.
     */
    public static String getImei(Context context) {
        StringBuilder sbDeviceIdSrc = new StringBuilder();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {  // 小于26 使用 getDeviceId
                String imei = tm.getDeviceId();

                if (!TextUtils.isEmpty(imei)) {
                    sbDeviceIdSrc.append(imei);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // 大于等于 26 使用 getImei
                // Slot 0 is appended before slot 1 with no separator, so this order must stay
                // fixed for the hash to match earlier results; a slot that returns nothing adds
                // nothing.
                String imeiSlot1 = tm.getImei(0);

                if (imeiSlot1 != null && !"".equals(imeiSlot1)) {
                    sbDeviceIdSrc.append(imeiSlot1);
                }

                String imeiSlot2 = tm.getImei(1);
                if (imeiSlot2 != null && !"".equals(imeiSlot2)) {
                    sbDeviceIdSrc.append(imeiSlot2);
                }
            }
        }

        return Des.md5(sbDeviceIdSrc.toString());
    }

    // 0: 不支持 NFC，1: 支持但未开启，2: 已开启
    public static int hasNfc(Context context) {
        int result = 0;

        if (context == null) {
            result = 0;
        } else {
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

            if (nfcAdapter != null) {
                result = 1;
            }

            // An adapter that exists but is disabled keeps the 1 set just above; only an enabled
            // one raises the result to 2.
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                result = 2;
            }
        }

        return result;

    }

    public static void install(Context context, File apkFile) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Android 7.0 及以上使用 FileProvider
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Uri apkUri = FileProvider.getUriForFile(context, "com.veltefen.eid.fileprovider", apkFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }


            // NEW_TASK lets this start from a non-Activity context; any failure is only printed,
            // so the caller gets no signal.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
