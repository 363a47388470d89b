/*
 * STAND-IN for the app store's update info (not served by any reachable registry): the package
 * and the store's newer versionCode.
 */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
    private final String packageName;
    private final int versionCode;

    public ApkUpgradeInfo(String packageName, int versionCode) {
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    public String getPackage_() {
        return packageName;
    }

    public int getVersionCode_() {
        return versionCode;
    }
}
