/*
 * On create, the action bar is painted with the header background. The options menu gets a close
 * item that finishes the activity. getAdSize works out an anchored adaptive banner that spans the
 * screen width.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdSize;

/**
 * 御守画面の親: ヘッダー背景のアクションバーと「閉じる」メニュー。レイアウトは子クラスが設定する。
 */
public class TemplateOmamoriActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_omamori, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here; any other item goes to the default handling.
        if (item.getItemId() == R.id.menu_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public AdSize getAdSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The banner API takes the width in dp, so the pixel width is divided by density: 1080 px
        // at density 3.0 gives 360. The size returned fits the current orientation only.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density));
    }
}
