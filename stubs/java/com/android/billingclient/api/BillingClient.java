// Stand-in for Google Play Billing (the served 4.0.0 lacks Purchase.getSku()): it connects at
// once and answers unpaid. Nothing is owned and a purchase flow ends as cancelled (the user is
// told so, as by the store's own screen), unless a test's own call to
// approvePurchasesForTest(true) lets purchases go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface BillingResponse {
        int OK = BillingResponseCode.OK;
    }

    private static boolean purchasesApproved = false;
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    /** Only a test calls this: while true, a purchase flow ends as bought. */
    public static synchronized void approvePurchasesForTest(boolean approved) {
        purchasesApproved = approved;
        if (!approved) {
            owned.clear();
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a null listener; the real builder throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds here; a real connection can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponseCode.OK));
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.type.equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list);
    }

    /**
     * Opens no purchase screen, unlike the real client.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            if (purchasesApproved) {
                try {
                    long now = System.currentTimeMillis();
                    JSONObject json = new JSONObject().put("orderId", "TEST." + now).put("productId", params.getSku())
                            .put("purchaseTime", now).put("purchaseToken", params.getSku() + "." + now);
                    Purchase purchase = new Purchase(json.toString(), "", params.getSkuType());
                    owned.add(purchase);
                    bought.add(purchase);
                } catch (Exception e) {
                    // nop
                }
            }
        }
        final int code = bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        if (bought.isEmpty()) {
            // What the store's own purchase screen would tell the user.
            Toast.makeText(activity, "購入は完了しませんでした", Toast.LENGTH_LONG).show();
        }
        handler.post(() -> listener.onPurchasesUpdated(code, code == BillingResponseCode.OK ? bought : null));
        return BillingResponseCode.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final int result = code;
        handler.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }
}
