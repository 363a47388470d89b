/*
 * STAND-IN for the app store's update client (not served by any reachable registry). The store is a
 * catalog file named by the system property "appgallery.catalog", one line a package:
 * package.name=latestVersionCode. A newer version than the installed versionCode is an update.
 */
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppUpdateClient {
    public static final String CATALOG_PROPERTY = "appgallery.catalog";
    /** "status" of an answer that holds an update. */
    public static final int STATUS_UPDATE = 1;
    /** "status" of an answer without one. */
    public static final int STATUS_NO_UPDATE = 0;

    /** Answers on the main thread. */
    public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callBack.onUpdateInfo(check(context));
            } catch (IOException | PackageManager.NameNotFoundException | NumberFormatException e) {
                callBack.onUpdateStoreError(-1);
            }
        });
    }

    private Intent check(Context context) throws IOException, PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int installed = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        Properties catalog = new Properties();
        String file = System.getProperty(CATALOG_PROPERTY);
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                catalog.load(in);
            }
        }
        int latest = Integer.parseInt(catalog.getProperty(packageName, "0").trim());
        Intent intent = new Intent();
        intent.putExtra("status", latest > installed ? STATUS_UPDATE : STATUS_NO_UPDATE);
        if (latest > installed) {
            intent.putExtra("updatesdk_update_info", new ApkUpgradeInfo(packageName, latest));
        }
        return intent;
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Update available")
                .setMessage("Version " + info.getVersionCode_() + " of " + info.getPackage_() + " is in the store.")
                .setPositiveButton("Update", null)
                .setCancelable(!forceUpdate);
        if (!forceUpdate) {
            builder.setNegativeButton("Later", null);
        }
        builder.show();
    }
}
