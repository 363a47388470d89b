/*
 * Shows a policy from its bundle. The button mode picks the layout: "single" gives an OK button,
 * and any other mode gives agree and disagree buttons. The start text gets a clickable key link
 * that swaps the text for a web view of the privacy url, and the back button swaps them back. Each
 * closing button publishes an acceptance or a revocation with the screen's type and then finishes.
 * The register screen overrides only the layout and the type.
 */
package com.obrinex.gdpr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obrinex.gdpr.R;
import com.obrinex.rxbase.Rx;

/**
 * Shows the base policy: its text, with the key link opening the privacy url, and the buttons of
 * its button mode (single: OK; otherwise agree / disagree).
 */
public class GDPRBaseActivity extends Activity {
    static final String TAG = "eco-gdpr-activity";

    private Bundle data;
    private TextView text;
    private WebView webView;
    private Button back;

    protected int layout(boolean single) {
        return single ? R.layout.activity_gdpr_base_single : R.layout.activity_gdpr_base_full;
    }

    protected String type() {
        return "base";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras the bundle is empty, so every getString below returns null instead of
        // throwing.
        data = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Any value other than "single", including none, selects the full layout.
        boolean single = "single".equals(data.getString("button_mode"));
        setContentView(layout(single));
        if (!TextUtils.isEmpty(data.getString("title"))) {
            setTitle(data.getString("title"));
        }
        text = findViewById(R.id.gdpr_activity_text);
        webView = findViewById(R.id.gdpr_webview);
        back = findViewById(R.id.back_policy_button);
        String startText = data.getString("start_text");
        if (!TextUtils.isEmpty(startText)) {
            // LinkMovementMethod is what passes touches on to the ClickableSpan.
            text.setText(withLink(startText, data.getString("key_link")));
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The back button always stays in use and returns from the web view to the text.
        button(back, "back_button", true, v -> showPolicyText(true));
        button(findViewById(R.id.policy_agree_button), "agree_button", !single, v -> close("policy_accepted"));
        button(findViewById(R.id.policy_disagree_button), "disagree_button", !single, v -> close("policy_revoked"));
        button(findViewById(R.id.policy_okay_button), "ok_button", single, v -> close("policy_accepted"));
        // A single param, so the payload is the type itself, "base" or "register".
        Rx.publish("policy_shown", TAG, type());
    }

    /** The start text with its key link opening the privacy url. */
    private CharSequence withLink(String startText, String keyLink) {
        SpannableString spannable = new SpannableString(startText);
        // Only the first match is linked. For example, "Read our policy" with the key link
        // "policy" starts at 9 and spans 9 to 15. A missing key link or no match leaves the text
        // plain.
        int start = TextUtils.isEmpty(keyLink) ? -1 : startText.indexOf(keyLink);
        if (start >= 0) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no privacy url in the bundle, the web view loads "".
                    webView.loadUrl(data.getString("privacy_url", ""));
                    showPolicyText(false);
                }
            }, start, start + keyLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private void showPolicyText(boolean shown) {
        text.setVisibility(shown ? View.VISIBLE : View.GONE);
        webView.setVisibility(shown ? View.GONE : View.VISIBLE);
        back.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    /** Labels a button of the layout with the bundle's text, if any, and shows it when it is used. */
    private void button(Button button, String label, boolean used, View.OnClickListener onClick) {
        // A button that is missing from the chosen layout is skipped.
        if (button == null) {
            return;
        }
        if (!TextUtils.isEmpty(data.getString(label))) {
            button.setText(data.getString(label));
        }
        if (!used) {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(onClick);
    }

    /**
     * Publishes before finishing, and the payload is the screen's type.
     */
    private void close(String event) {
        Rx.publish(event, TAG, type());
        finish();
    }
}
