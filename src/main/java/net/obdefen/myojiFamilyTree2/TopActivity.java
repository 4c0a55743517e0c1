package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;

/**
 * 起動画面: the top screen (TopFragment) unless a "fragment" extra names another one.
 */
public class TopActivity extends SetFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filled in before super.onCreate, so the extra is already set when the parent class runs.
        if (getIntent().getStringExtra("fragment") == null) {
            getIntent().putExtra("fragment", TopFragment.class.getName());
        }
        super.onCreate(savedInstanceState);
    }
}
