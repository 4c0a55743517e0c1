/*
 * Shows the usage screen HowToUseSengokuOmamoriFragment, passing it the surname kanji from the
 * intent extras, under a banner ad. myojiKanji comes from the extras on first creation and is
 * saved and restored across recreation. The fragment is added only on first creation, since the
 * fragment manager restores the existing one afterwards.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SengokuOmamoriActivity extends TemplateOmamoriActivity {

	private AdView adView;
	String myojiKanji = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.omamori_template_activity);

		if (savedInstanceState == null || savedInstanceState.isEmpty()){
			if (getIntent().getExtras() != null ){
				if (getIntent().getExtras().get("myojiKanji") != null ) {
					myojiKanji = getIntent().getExtras().getString("myojiKanji");
				}
			}
		}

		// Adding again on recreation would stack a second copy of the fragment in the container.
		if (savedInstanceState == null){
			HowToUseSengokuOmamoriFragment howToUseSengokuOmamoriFragment = new HowToUseSengokuOmamoriFragment();
			Bundle bundle = new Bundle();
			bundle.putString("myojiKanji", myojiKanji);
			howToUseSengokuOmamoriFragment.setArguments(bundle);

			getSupportFragmentManager().beginTransaction().add(R.id.container,
					howToUseSengokuOmamoriFragment, "HowToUseSengokuOmamoriFragment").commit();
		}
		/*
		 * 広告
		 */
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The layout's AdView is replaced by one built in code, so that the unit id and
		// getAdSize() are set before loading.
		ViewGroup parent = (ViewGroup) adView.getParent();
		parent.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);

		parent.addView(adView);
		adView.loadAd(adRequest);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// myojiKanji can become null after a restore whose bundle lacks the key; the null check
		// skips saving it then.
		if (myojiKanji != null) outState.putString("myojiKanji", myojiKanji);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onCreate, so the fragment was already restored with the arguments it
		// saved; this value only refreshes the field.
		myojiKanji = savedInstanceState.getString("myojiKanji");

	}

	/** Called when leaving the activity */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
