package net.daum.android.air.qrcode;

import android.Manifest;
import android.content.Context;

import net.daum.mf.common.PermissionUtils;

/**
 * Camera Client Manager Class
 */
public final class CameraClientManager {

    /**
     * 싱글톤 인스턴스객체
     */
    private static final CameraClientManager _instance   = new CameraClientManager();

    /**
     * Set only once the camera permission check passes.
     */
    private boolean                                _initialize = false;

    /**
     * Constructor
     */
    private CameraClientManager() {

    }

    /**
     * Singleton 객체 획득
     *
     * @return 객체
     */
    public static CameraClientManager getInstance() {
        return _instance;
    }

    /**
     * Singleton 객체의 초기화
     *
     * @param context
     *            콘텍스트
     */
    public void initialize(Context context) {

        if (_initialize == false) {


            // Check the camera permission.
            if (!PermissionUtils.checkMandatoryPermission(context, Manifest.permission.CAMERA)) {
                // The flag stays false when permission is missing, so a later call checks the
                // permission again.
                return;
            }

            _initialize = true;
        }
    }

    /**
     * 객체 해제
     */
    @Override
    public void finalize() {

    }

    /**
     * Camera Client 객체 생성
     *
     * @return 객체
     */
    public CameraClient newCameraClient() {

        CameraClient client = null;

        // Returns null until initialization succeeds. The returned client still needs its own
        // initialize(context).
        if (_initialize == false) {
            return client;
        }

        client = new CameraClientImpl();

        return client;
    }
}
