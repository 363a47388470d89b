/*
 * Opens the policy screen for a bundle: "register" in its type picks the register screen, and any
 * other type, or none, picks the base screen. The bundle is passed on as the screen's extras.
 */
package com.obrinex.gdpr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrinex.gdpr.activity.GDPRBaseActivity;
import com.obrinex.gdpr.activity.GDPRRegisterActivity;

/**
 * Shows a policy: starts its screen with the policy's bundle.
 */
public class Presenter {
    private final Context context;

    public Presenter(Context context) {
        this.context = context;
    }

    public void showPrivacyContent(Bundle data) {
        Class<?> screen = "register".equals(data.getString("type"))
                ? GDPRRegisterActivity.class : GDPRBaseActivity.class;
        Intent intent = new Intent(context, screen);
        intent.putExtras(data);
        // The context given by GDPRManager.init is the application context, and starting an
        // activity from outside an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
