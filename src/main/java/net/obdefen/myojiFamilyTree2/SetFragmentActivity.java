/*
 * Hosts a single fragment whose class name arrives in the launching Intent, alongside a web view
 * listing other apps and a banner ad. On a fresh start, onCreate reads the "fragment" extra and
 * builds the fragment by reflection; if there is none, or it can't be built, it starts TopActivity
 * and returns before any views are wired. The fragment is kept in a field until onResume adds it
 * to the container, and onPause then clears that field. Taps inside the app list are logged to the
 * analytics tracker and handed to an external viewer, and the ad view's lifecycle follows the
 * activity's.
 */
package net.obdefen.myojiFamilyTree2;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SetFragmentActivity extends TemplateActivity {

    /**
     * Holds a fragment only between onCreate on a fresh start and the first onPause; null means
     * there is nothing left to add in onResume.
     */
    Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_activity);

        Resources resources = getResources();
        getActionBar().setBackgroundDrawable(resources.getDrawable(R.drawable.familytree_header_background));

        // A fragment is created only when there is no saved state; after recreation the framework
        // restores fragments that were already added, so building a new one here would add a
        // second copy.
        if(savedInstanceState == null || savedInstanceState.isEmpty()){
            // Without a "fragment" extra there is nothing to show, so TopActivity is opened
            // instead and the rest of setup, including the ad view, is skipped.
            if(getIntent().getExtras()==null || getIntent().getExtras().getString("fragment")==null){
                Intent intent = new Intent(SetFragmentActivity.this, TopActivity.class);
                startActivity(intent);
                return;
            }else{
                try{
                    // The extra must be a fully qualified class name of a Fragment subclass with a
                    // public no-argument constructor; otherwise forName, newInstance or the cast
                    // throws and the catch below handles it.
                    Class fragmentClass = Class.forName(getIntent().getExtras().getString("fragment"));
                    if(fragmentClass!=null)fragment = (Fragment)fragmentClass.newInstance();
                }catch(Exception e){
                    e.printStackTrace();
                    Intent intent = new Intent(SetFragmentActivity.this, TopActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }

        WebView appsWebView = (WebView)findViewById(R.id.appsWebView);
        appsWebView.loadUrl("file:///android_asset/html/app/apps.html");
        // Every link the page tries to follow is intercepted here, so the web view itself never
        // navigates away from the bundled list.
        appsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Tracker t = ((MyojiFamilyTree2Application)getApplication()).getTracker();

                // A null URL is swallowed: returning true tells the web view the load was handled,
                // and nothing is opened.
                if(url==null){
                    return true;
                } else if (url.contains("babyFood")) {
                    buttonLinkClick("TopPalSystem1Icon");
                    t.setScreenName("TopPalSystem1Icon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiAndroid")) {
                    buttonLinkClick("TopMyojiAndroidIcon");
                    t.setScreenName("TopMyojiAndroidIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiPassed")) {
                    buttonLinkClick("TopMyojiPassedIcon");
                    t.setScreenName("TopMyojiPassedIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiOmikuji")) {
                    buttonLinkClick("TopMyojiOmikujiIcon");
                    t.setScreenName("TopMyojiOmikujiIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeOmikuji")) {
                    buttonLinkClick("TopNamaeOmikujiIcon");
                    t.setScreenName("TopNamaeOmikujiIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiSeat")) {
                    buttonLinkClick("TopMyojiSeatIcon");
                    t.setScreenName("TopMyojiSeatIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiChemistry")) {
                    buttonLinkClick("TopMyojiChemistryIcon");
                    t.setScreenName("TopMyojiChemistryIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiGoodLuck")) {
                    buttonLinkClick("TopMyojiGoodLuckIcon");
                    t.setScreenName("TopMyojiGoodLuckIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiFamilyTree")) {
                    buttonLinkClick("TopMyojiFamilyTreeIcon");
                    t.setScreenName("TopMyojiFamilyTreeIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("petKeizu")) {
                    buttonLinkClick("TopPetKeizuIcon");
                    t.setScreenName("TopPetKeizuIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeAndroid")) {
                    buttonLinkClick("TopNamaeAndroidIcon");
                    t.setScreenName("TopNamaeAndroidIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeBabyNotebook")) {
                    buttonLinkClick("TopNamaeBabyNotebookIcon");
                    t.setScreenName("TopNamaeBabyNotebookIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeGoodsPrice")) {
                    buttonLinkClick("TopNamaeGoodsPriceIcon");
                    t.setScreenName("TopNamaeGoodsPriceIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeVaccination")) {
                    buttonLinkClick("TopNamaeVaccinationIcon");
                    t.setScreenName("TopNamaeVaccinationIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeLabor")) {
                    buttonLinkClick("TopNamaeLaborIcon");
                    t.setScreenName("TopNamaeLaborIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiSengoku")) {
                    buttonLinkClick("TopMyojiSengokuIcon");
                    t.setScreenName("TopMyojiSengokuIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeFamilyTree")) {
                    buttonLinkClick("TopNamaeFamilyTreeIcon");
                    t.setScreenName("TopNamaeFamilyTreeIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("kanjiName")) {
                    buttonLinkClick("TopKanjiNameIcon");
                    t.setScreenName("TopKanjiNameIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("myojiMarriage")) {
                    buttonLinkClick("TopMyojiMarriageIcon");
                    t.setScreenName("TopMyojiMarriageIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaeKirakiraquiz")) {
                    buttonLinkClick("TopNamaeKirakiraquizIcon");
                    t.setScreenName("TopNamaeKirakiraquizIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                } else if (url.contains("namaePrenatalTraining")) {
                    buttonLinkClick("TopNamaePrenatalTrainingIcon");
                    t.setScreenName("TopNamaePrenatalTrainingIcon");
                    t.send(new HitBuilders.AppViewBuilder().build());
                }
                // Each non-null URL goes to whatever app handles ACTION_VIEW for it; the new-task
                // and multiple-task flags start it in a separate task from this activity's.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
                return true;
            }
        });

        // The view from the layout is used only to find its parent, then removed and replaced by
        // an AdView built in code, so the ad unit and the size from getAdSize are set before
        // loadAd runs.
        adView = (AdView)this.findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        ViewGroup adViewParent = (ViewGroup) adView.getParent();
        adViewParent.removeView(adView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // addView without an index appends the new ad view as the parent's last child, not in the
        // original view's slot.
        adViewParent.addView(adView);
        adView.loadAd(adRequest);

    }

    @Override
    public void onPause() {
        // adView is null when onCreate returned early, so each lifecycle forward checks it first.
        if(adView!=null)adView.pause();
        super.onPause();

        // Clearing the reference means only the first onResume after a fresh onCreate adds the
        // fragment; later resumes find null and add nothing.
        fragment = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView!=null)adView.resume();

        if(fragment!=null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction();
            // The tag is the class's simple name, so the fragment can later be looked up with
            // findFragmentByTag under that name.
            fragmentTransaction.add(R.id.container, fragment, fragment.getClass().getSimpleName()).commit();
        }

    }

    @Override
    public void onDestroy() {
        if(adView!=null)adView.destroy();
        super.onDestroy();
    }

    private AdView adView;

}
