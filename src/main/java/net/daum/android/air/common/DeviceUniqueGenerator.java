/*
 * Builds a device identifier from one hardware value (IMEI, else the OS serial, else the Wi-Fi
 * MAC), plus the Android ID and a fixed suffix. The joined seed becomes a name-based UUID, and the
 * UUID's text is MD5-hashed. The result is "MU" followed by 32 uppercase hex digits, or null if
 * any step throws.
 */
package net.daum.android.air.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceUniqueGenerator {
	
	/**
     * 기기 정보를 이용해 고유한 기기ID 생성하는 함수
     */
    public static String getDeviceUniqueId(final Context c) {        
        StringBuilder keySeed = new StringBuilder();
        String result = null;
        try {
            // 1. Telephony상에 할당 가능한 값
            String imei = null;
            
            PackageManager pm = c.getPackageManager();
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            // IMEI is read only when the device has the telephony feature and a real phone type.
            // Otherwise the value stays null and the serial or MAC branch below is used instead.
            if (hasTelephony) {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        imei = tm.getDeviceId();
                    }
                }
            }
            
            // Exactly one of IMEI, serial or MAC goes into the seed, or none of them if all are
            // empty.
            if (TextUtils.isEmpty(imei)) {
                // 2. OS레벨에서 할당되는 시리얼 번호
                String serial = Build.SERIAL;
                if (!TextUtils.isEmpty(serial)) {
                    keySeed.append(serial);
                } else {
                    // 3. 기기의 MAC 주소
                    WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        if (!TextUtils.isEmpty(info.getMacAddress())) {
                            keySeed.append(info.getMacAddress());
                        }
                    }
                }
            } else {
                keySeed.append(imei);
            }
            
            // 4. 안드로이드 설치 시 랜덤하게 생성된 값
            String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                keySeed.append(androidId);
            }
            
            // 5. 추가 str tiara
            keySeed.append("tiara");
            
            // UUID생성 및 32자로 변환
            UUID uuid = UUID.nameUUIDFromBytes(keySeed.toString().getBytes());
            String uuidStr = uuid.toString();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The UUID string is 36 ASCII characters, so its char length equals its byte length.
            messageDigest.update(uuidStr.getBytes(), 0, uuidStr.length());
            // Signum 1 keeps the digest positive, and %032X zero-pads it, so a digest starting
            // with byte 0x0A still prints as "MU0A..." with 32 digits.
            result = String.format("MU%032X", new BigInteger(1, messageDigest.digest()));
        } catch (Exception e) {
        }
        
        // The empty catch makes any exception, such as a missing digest algorithm or a null
        // service, give null.
        return result;
    }

}
