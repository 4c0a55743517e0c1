package net.obdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import net.obdefen.util.billing.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final List<String> calls = new ArrayList<>();
    private final List<Purchase> reported = new ArrayList<>();

    private BillingManager connect() {
        BillingManager manager = new BillingManager(Robolectric.setupActivity(Activity.class), new BillingManager.BillingUpdatesListener() {
            public void onBillingClientSetupFinished() { calls.add("setup"); }
            public void onConsumeFinished(String token, int result) { calls.add("consumed " + result); }
            public void onPurchasesUpdated(List<Purchase> purchases) { calls.add("purchases " + purchases.size()); reported.addAll(purchases); }
        });
        // Setup and the first purchase report come from posted callbacks, so they appear only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @After
    public void unpaid() {
        // Approval is static and outlives a test; switching it off also empties what is owned, so
        // each test starts unpaid.
        BillingClient.approvePurchasesForTest(false);
    }

    @Test
    public void answersUnpaid() {
        BillingManager manager = connect();
        assertEquals(List.of("setup", "purchases 0"), calls);
        // Unapproved, the flow adds nothing to calls: no purchase is reported.
        manager.initiatePurchaseFlow("00201", BillingClient.SkuType.SUBS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("setup", "purchases 0"), calls);
    }

    @Test
    public void anApprovedPurchaseIsReportedOwnedAndConsumable() {
        BillingClient.approvePurchasesForTest(true);
        BillingManager manager = connect();
        manager.initiatePurchaseFlow("00220", BillingClient.SkuType.INAPP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("setup", "purchases 0", "purchases 1"), calls);
        assertEquals("00220", reported.get(0).getSku());

        // A new connection finds it owned until it is consumed.
        calls.clear();
        BillingManager again = connect();
        assertEquals(List.of("setup", "purchases 1"), calls);
        again.consumeAsync(reported.get(0).getPurchaseToken());
        // The same token twice: the first consume answers 0 (OK), the second 8, as nothing owned
        // is left.
        again.consumeAsync(reported.get(0).getPurchaseToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.containsAll(List.of("consumed 0", "consumed 8")));
    }
}
