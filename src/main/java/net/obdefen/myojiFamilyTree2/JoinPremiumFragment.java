/*
 * Shows four subscription plan buttons. Each one starts the store purchase for its SKU through a
 * BillingManager that reports to the hosting activity's UpdateListener. The hosting activity must
 * be a TemplateActivity, or the cast in onCreateView throws. A purchase starts only after an email
 * and a hashed password are saved in the preferences.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import net.obdefen.util.billing.BillingManager;

/**
 * プレミアム登録. Each plan is a subscription; a completed purchase is handled by the hosting
 * TemplateActivity's billing listener (premium state and the purchase record on the server).
 */
public class JoinPremiumFragment extends Fragment {

    private BillingManager mBillingManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.join_premium, container, false);
        TemplateActivity activity = (TemplateActivity) getActivity();
        // UpdateListener is an inner class of TemplateActivity, so it is created on that activity
        // instance.
        mBillingManager = new BillingManager(activity, activity.new UpdateListener());
        setPlan(view, R.id.premiumMonthButton, TemplateActivity.SKU_PREMIUM_MONTH);
        setPlan(view, R.id.premiumYearButton, TemplateActivity.SKU_PREMIUM_YEAR);
        setPlan(view, R.id.premium3YearButton, TemplateActivity.SKU_PREMIUM_3YEAR);
        setPlan(view, R.id.premiumSuperMonthButton, TemplateActivity.SKU_PREMIUM_SUPER_MONTH);
        return view;
    }

    private void setPlan(View view, int buttonId, final String sku) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // Both the email and the hashed password must be non-empty; otherwise a notice is
                // shown and no purchase flow starts.
                if (prefs.getString(getText(R.string.email).toString(), "").length() == 0
                        || prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お知らせ")
                            .setMessage("プレミアム登録の前に、アプリ設定から基本情報設定を行ってください。")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                mBillingManager.initiatePurchaseFlow(sku, BillingClient.SkuType.SUBS);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("プレミアム登録");
    }

    @Override
    public void onDestroy() {
        // onCreateView may never have run, so the manager can be null here.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }
}
