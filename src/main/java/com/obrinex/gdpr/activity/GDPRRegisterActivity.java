package com.obrinex.gdpr.activity;

import com.obrinex.gdpr.R;

/**
 * Shows the register policy, as the base one is shown.
 */
public class GDPRRegisterActivity extends GDPRBaseActivity {
    @Override
    protected int layout(boolean single) {
        return R.layout.activity_gdpr_register;
    }

    @Override
    protected String type() {
        return "register";
    }
}
