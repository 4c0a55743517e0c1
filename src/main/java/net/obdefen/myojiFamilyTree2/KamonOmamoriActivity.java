/*
 * Hosts the kamon omamori screens and a banner ad below them. On first creation it places
 * KamonOmamoriSelectFragment with the surname taken from the intent. The surname is saved with the
 * instance state and restored from it. The ad's pause, resume and destroy calls follow the
 * activity's lifecycle.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * 家紋御守の画面: 呼び出し元の名字を家紋御守の選択画面に渡し、広告を出す。
 */
public class KamonOmamoriActivity extends TemplateOmamoriActivity {

    private AdView adView;
    String myojiKanji = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omamori_template_activity);

        // 初回だけインテントの名字で選択画面を置く(再作成時はフラグメントも名字も復元される)
        if (savedInstanceState == null) {
            // A missing extra leaves myojiKanji as the empty default rather than null.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("myojiKanji") != null) {
                myojiKanji = getIntent().getExtras().getString("myojiKanji");
            }
            KamonOmamoriSelectFragment fragment = new KamonOmamoriSelectFragment();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "KamonOmamoriSelectFragment").commit();
        }

        // 広告: レイアウトの AdView を広告サイズを決めた新しい AdView に置き換える
        ViewGroup parent = (ViewGroup) findViewById(R.id.adView).getParent();
        parent.removeView(findViewById(R.id.adView));
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(getAdSize());
        parent.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // myojiKanji can be null after restoring from a state without the key, hence the check.
        if (myojiKanji != null) outState.putString("myojiKanji", myojiKanji);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read back only when there is a saved state, which is also when the fragment creation
        // above is skipped.
        myojiKanji = savedInstanceState.getString("myojiKanji");
    }

    @Override
    protected void onPause() {
        // Pause and resume wrap the super calls in opposite order, so the ad stops before the
        // activity pauses and restarts after it resumes.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
