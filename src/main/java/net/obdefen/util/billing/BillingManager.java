/*
 * BillingManager is both the billing client's purchase listener and the owner of its connection.
 * The constructor starts connecting at once. Only a successful setup informs the listener, and
 * then in-app and subscription purchases are queried and reported together. Later purchases arrive
 * through onPurchasesUpdated. initiatePurchaseFlow starts a purchase and consumeAsync consumes
 * one; after destroy ends the connection, both of these do nothing.
 */
package net.obdefen.util.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the billing service and reports to its listener: setup finished, the purchases
 * the user owns (once after setup, and again after each completed purchase), and consumptions.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    /**
     * Called from the billing client's callbacks, including ones that arrive after the constructor
     * has returned.
     */
    private final BillingUpdatesListener mListener;
    private BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any other setup result is dropped: the listener hears nothing and no purchases
                // are queried.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }
        });
    }

    private void queryPurchases() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        // Both product types go into one list. A type whose query fails is left out rather than
        // failing the whole result, so the listener may get a partial or empty list.
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(type);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchases.addAll(result.getPurchasesList());
            }
        }
        mListener.onPurchasesUpdated(purchases);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled or failed purchases, and an OK with a null list, are not passed on.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases);
        }
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // Null only after destroy.
        if (mBillingClient == null) {
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void consumeAsync(String purchaseToken) {
        if (mBillingClient == null) {
            return;
        }
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // The listener takes its parameters in the other order: token first, then the
                // response code.
                mListener.onConsumeFinished(token, responseCode);
            }
        });
    }

    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
