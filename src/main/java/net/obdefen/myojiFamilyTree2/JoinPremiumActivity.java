/*
 * Shows JoinPremiumFragment through SetFragmentActivity.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;

/**
 * プレミアム登録画面 (JoinPremiumFragment) on its own.
 */
public class JoinPremiumActivity extends SetFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Put into the intent before super.onCreate, so it is already there when
        // SetFragmentActivity's onCreate runs.
        getIntent().putExtra("fragment", JoinPremiumFragment.class.getName());
        super.onCreate(savedInstanceState);
    }
}
