package br.com.velnevo.android.tvmovel;

import android.os.Build;

/**
 * 端末ごとの設定 (android.os.Build から求める)
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();
    private static final String GUARD_PAGE = "file:///android_asset/guard.html";

    public static AppConfig getInstance() {
        return instance;
    }

    public DeviceModel getDeviceModel() {
        for (DeviceModel device : DeviceModel.values()) {
            if (device.model != null && device.model.equalsIgnoreCase(Build.MODEL)) {
                return device;
            }
        }
        return DeviceModel.NotSupported;
    }

    public ReadMode getReadMode() {
        return ReadMode.READ_ACCESSIBILITY;
    }

    /**
     * @return 端末のTVアプリのパッケージ名
     */
    public String getTvPackageName() {
        return getDeviceModel().tvPackageName;
    }

    /**
     * @return ガード画面のアドレス
     */
    public String getRegistrationId() {
        return GUARD_PAGE;
    }

    public boolean hasRegistrationId() {
        return getRegistrationId().length() > 0;
    }
}
