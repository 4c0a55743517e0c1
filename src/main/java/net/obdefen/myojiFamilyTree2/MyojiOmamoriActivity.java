/*
 * Hosts the surname-charm screen: its fragments are placed in R.id.container, starting with
 * HowToUseMyojiOmamoriFragment, which gets the surname passed in the intent. An ad view is built
 * in code in place of the layout's placeholder and is paused, resumed and destroyed along with the
 * activity. The surname is kept in saved state so it survives recreation, such as a screen-size
 * change.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * テンプレートには、フラグメントが入る
 */
public class MyojiOmamoriActivity extends TemplateOmamoriActivity{

    private AdView adView;
    /**
     * Starts empty, so the first fragment receives "" when the intent has no surname.
     */
    String myojiKanji="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omamori_template_activity);

        //インテントから名字を受け取る
        if((savedInstanceState == null || savedInstanceState.isEmpty())
                && getIntent().getExtras()!=null && getIntent().getExtras().get("myojiKanji")!=null){
            // Read only on a fresh start with the extra present; after recreation the value comes
            // from onRestoreInstanceState instead.
            myojiKanji = getIntent().getExtras().getString("myojiKanji");
        }

        //フラグメント
        if (savedInstanceState == null)
        {
            // Added only on first creation; on recreation the FragmentManager restores the
            // existing fragment, and adding again would stack a second copy.
            HowToUseMyojiOmamoriFragment howToUseMyojiOmamoriFragment = new HowToUseMyojiOmamoriFragment();
            Bundle bundle = new Bundle();
            bundle.putString("myojiKanji", myojiKanji);
            howToUseMyojiOmamoriFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, howToUseMyojiOmamoriFragment, "HowToUseMyojiOmamoriFragment").commit();

        }

        //ADMOB広告
        this.adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest;
        adRequest = new AdRequest.Builder().build();

        // Placeholderとして配置したAdViewの親ViewからAdViewを外す。
        ViewGroup adContainerView = (ViewGroup) adView.getParent();
        // The new view takes the placeholder's parent, and its size from getAdSize() is set before
        // loadAd runs.
        adContainerView.removeView(adView);

        // AdViewインスタンスを生成する。
        adView = new AdView(this);

        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adContainerView.addView(adView);
        adView.loadAd(adRequest);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //画面サイズが変わっても復元されるように
        if (myojiKanji != null)    outState.putString("myojiKanji", myojiKanji);
        //状態の保存
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it replaces whatever onCreate read; a missing key leaves the
        // field null.
        myojiKanji = savedInstanceState.getString("myojiKanji");
    }
    @Override
    protected void onPause() {
        // The ad view is paused and destroyed before super, and resumed after super, so it is
        // active only between those calls.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }
}
