package br.com.velnevo.android.tvmovel;

/**
 * 対応端末 (Build.MODEL と TVアプリのパッケージ名)
 */
public enum DeviceModel {
    NotSupported(null, null),
    // Devices Samsung
    Samsung_Galaxy_Young_Plus("GT-S6293T", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_Young_Duos_TV("GT-S6313T", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_S2_Duos_TV("GT-S7273T", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_Gran_Neo_Duos("GT-I9063T", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_Gran_2_Duos("SM-G7102T", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_Tab_3("SM-T211M", DeviceModel.SAMSUNG_TV),
    Samsung_Galaxy_Win_2("SM-G360BT", DeviceModel.SAMSUNG_TV),
    // Devices Motorola
    Motorola_RAZR_D1("XT918", DeviceModel.MOBILE_TV),
    Motorola_Moto_E("XT1025", DeviceModel.MOBILE_TV),
    Motorola_Moto_E_2nd_Generation_Tv("XT1514", DeviceModel.MOBILE_TV),
    Motorola_Moto_G_2nd_Generation_TV("XT1069", DeviceModel.MOBILE_TV),
    Motorola_Moto_G_3nd_Generation_TV("XT1544", DeviceModel.MOBILE_TV),
    // Devices LG
    LG_Optimus_L4_Tri("LG-E470f", DeviceModel.MOBILE_TV),
    LG_L40("LG-D175f", DeviceModel.MOBILE_TV),
    LG_L35("LG-D157f", DeviceModel.MOBILE_TV),
    LG_Prime_Plus_HD("LG-H502f", DeviceModel.MOBILE_TV),
    LG_Volt("LG-H422f", DeviceModel.MOBILE_TV),
    // Devices Sony
    Sony_Xperia_E1("D2114", DeviceModel.MOBILE_TV),
    Sony_Xperia_Z1("C6943", DeviceModel.MOBILE_TV),
    // Devices Multilaser
    Multilaser_NB046("NB046", DeviceModel.MOBILE_TV),
    // Devices CCE
    CCE_Motion_Plus_TV("SC452TV", DeviceModel.MOBILE_TV);

    private static final String SAMSUNG_TV = "com.samsung.sec.mtv";
    private static final String MOBILE_TV = "com.android.mobiletv.app";

    final String model;
    final String tvPackageName;

    DeviceModel(String model, String tvPackageName) {
        this.model = model;
        this.tvPackageName = tvPackageName;
    }
}
