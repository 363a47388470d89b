/*
 * Waits until the "base" policy is accepted, then runs one AppGallery update check against the
 * current activity. The constructor pushes true into gdprAccept at once when the policy is already
 * accepted or not required; otherwise the listener pushes it when "base" is accepted. The pipeline
 * takes the first true, pairs it with the latest value of the inherited activity stream and calls
 * checkUpdate, whose UpdateCallBack shows the update dialog when upgrade info arrives.
 */
package com.obrinex.appgalleryupdatehandler;

import android.app.Activity;
import android.content.Intent;

import com.obrinex.gdpr.GDPRManager;
import com.obrinex.gdpr.PolicyListener;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;
import com.huawei.hms.jos.JosApps;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import io.reactivex.subjects.BehaviorSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public final class AppGalleryUpdateManager extends Wrapper {
    private static final String TAG = "eco-appgallery";
    /**
     * A BehaviorSubject replays its latest value, so a true pushed in the constructor before the
     * pipeline subscribes is still seen.
     */
    private final BehaviorSubject<Boolean> gdprAccept = BehaviorSubject.create();

    PolicyListener policyListener = new PolicyListener() {
        @Override
        public void onPolicyReady() {

        }

        @Override
        public void onPolicyError(String error) {

        }

        @Override
        public void onPolicyShown() {

        }

        @Override
        public void onPolicyRevoked(String id) {

        }

        @Override
        public void onPolicyAccepted(String id) {
            // Only the "base" id unblocks the update check; other policy ids are ignored.
            if (id.equals("base")) {
                gdprAccept.onNext(true);
            }
        }
    };

    public AppGalleryUpdateManager() {
        GDPRManager gdprManager = new GDPRManager();
        if (gdprManager.isBasePolicyAccepted() || !gdprManager.isBasePolicyRequired()) {
            gdprAccept.onNext(true);
        } else {
            gdprManager.addPolicyListener(policyListener);
        }


        // withLatestFrom drops the trigger if the activity stream has not emitted yet, and take(1)
        // has already completed by then, so in that case no check runs.
        gdprAccept
                .filter(b -> b)
                .take(1)
                .withLatestFrom(activity, (b, activity1) -> activity1)
                .doOnNext(this::checkUpdate)
                .subscribe();
    }

    public void checkUpdate(Activity activity) {
        JosApps.getAppUpdateClient(activity).checkAppUpdate(activity, new UpdateCallBack(activity));
    }

    private static class UpdateCallBack implements CheckUpdateCallBack {
        /**
         * Held weakly so a pending update check does not keep the activity alive; each use below
         * has to allow for it being cleared.
         */
        private final WeakReference<Activity> weakMainActivity;

        private UpdateCallBack(Activity mainActivity) {
            weakMainActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void onUpdateInfo(Intent intent) {
            if (intent == null) {
                return;
            }

            Activity mainActivity = weakMainActivity.get();

            // 100 and 200 are only fallbacks for absent extras and feed nothing but the log line.
            int status = intent.getIntExtra("status", 100);
            int rtnCode = intent.getIntExtra("failcause", 200);
            String rtnMessage = intent.getStringExtra("failreason");


            Serializable info = intent.getSerializableExtra("updatesdk_update_info");
            // The dialog appears only when the intent carries ApkUpgradeInfo and the activity is
            // still reachable.
            if (info instanceof ApkUpgradeInfo && mainActivity != null) {
                JosApps.getAppUpdateClient(mainActivity).showUpdateDialog(mainActivity, (ApkUpgradeInfo) info, false);
                Logger.i("AppGalleryKit", "checkUpdatePop success");
            }

            if (mainActivity != null) {
                Logger.i("AppGalleryKit", "onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
            }
        }

        @Override
        public void onMarketInstallInfo(Intent intent) {
        }

        @Override
        public void onMarketStoreError(int i) {
        }

        @Override
        public void onUpdateStoreError(int i) {
        }
    }
}
