/*
 * STAND-IN for the app store's update service callback (not served by any reachable registry).
 */
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    /** The check's answer: "status", and the ApkUpgradeInfo under "updatesdk_update_info" when newer. */
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int code);

    void onUpdateStoreError(int code);
}
