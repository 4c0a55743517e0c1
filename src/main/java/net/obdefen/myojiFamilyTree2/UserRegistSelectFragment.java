/*
 * Shows a registration-choice page in a WebView and turns its link clicks into fragment
 * navigation. The page shown depends on whether an email is stored in SharedPreferences. Every
 * navigation is intercepted. A premium link opens JoinPremiumFragment when both email and hashed
 * password are stored, and otherwise opens UserRegistFragment with isPremium true. A privacy-mark
 * link opens an external app, and any other URL opens UserRegistFragment with isPremium false.
 * Each fragment swap is added to the back stack, and the previous action bar title is saved in
 * onActivityCreated and restored in onDetach.
 */
package net.obdefen.myojiFamilyTree2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * 登録選択画面
 */
public class UserRegistSelectFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

	/** 前の画面のアクションバータイトル */
	String actionBarTitle = "";

    /** 遷移前から引き継いだ名前 */
    String name = "";

    /**
     * Fragments are re-created through this no-argument constructor.
     */
    public UserRegistSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.user_regist_select, container, false);

        // 項目選択内容を表示
		WebView userRegistWebView = (WebView) view.findViewById(R.id.userRegistWebView);
		userRegistWebView.getSettings().setJavaScriptEnabled(true);
		userRegistWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // スマートフォン内データを呼び出す
        final SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// Android内部ストレージにメールアドレスが保存されている場合は登録済み用の画面を表示
        if(prefs.getString(getText(R.string.email).toString(), "").length() != 0)
        	userRegistWebView.loadUrl("file:///android_asset/html/userRegistSelectRegisted.html");
        else
        	userRegistWebView.loadUrl("file:///android_asset/html/userRegistSelect.html");

		// The client returns true in every branch, so the WebView itself never navigates away from
		// the selection page.
		userRegistWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
 				FragmentManager fragmentManager = getFragmentManager();
 				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 				// A fresh Bundle on each click keeps flags from an earlier tap from carrying over.
 				Bundle params = new Bundle();

		    	if(url.contains("userRegistPremium.htm")) {
		    		// Both values must be non-empty: an account with an email but no hashed
		    		// password still goes to UserRegistFragment with isPremium true.
		    		if(prefs.getString(getText(R.string.email).toString(), "").length() != 0 &&
		    				prefs.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
		    			JoinPremiumFragment joinPremiumFragment = new JoinPremiumFragment();
		                joinPremiumFragment.setArguments(params);
		        		// Replaces whatever fills R.id.container, tagged so the fragment can be
		        		// found by name later.
		        		fragmentTransaction.replace(R.id.container, joinPremiumFragment, "JoinPremiumFragment");
					}
		    		else {
	 					params.putBoolean("isPremium", true);
	 	                UserRegistFragment userRegistFragment = new UserRegistFragment();
	 	                userRegistFragment.setArguments(params);
	 	        		fragmentTransaction.replace(R.id.container, userRegistFragment, "UserRegistFragment");
		    		}

 					// Back-stacking the swap lets the back button return to this selection page.
 					fragmentTransaction.addToBackStack(null);
 					fragmentTransaction.commit();
		    		return true;
		    	}

		    	// Opened externally in a separate task instead of being turned into a registration
		    	// screen.
		    	if(url.contains("privacymark.jp")) {
		    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    		startActivity(intent);
		    		return true;
		    	}

				// Fallback for every other URL, so any unmatched link, including asset links,
				// opens standard registration.
				params.putBoolean("isPremium", false);
                UserRegistFragment userRegistFragment = new UserRegistFragment();
                userRegistFragment.setArguments(params);
        		fragmentTransaction.replace(R.id.container, userRegistFragment, "UserRegistFragment");

				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

				return true;
			}
		});

		return view;
    }

    /**
     * Restores the title captured in onActivityCreated; if that capture failed, actionBarTitle is
     * still "" and the title is cleared.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // アクションバータイトルを戻す
        getActivity().getActionBar().setTitle(actionBarTitle);
    }

	/**
	 * Google Analyticsに画面情報を送信
	 */
	@Override
	public void onStart() {
	   super.onStart();
	   try {
		   // Reports the "UserRegistSelect" screen; a failure is only logged, so the screen still
		   // works.
		   Tracker tracker = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();
		   tracker.setScreenName("UserRegistSelect");
		   tracker.send(new HitBuilders.AppViewBuilder().build());
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The old title must be read before it is overwritten, or onDetach would have nothing to
		// restore.
		try {
			// 前の画面のアクションバータイトルを取得
			actionBarTitle = getActivity().getActionBar().getTitle().toString();
			// アクションバータイトルを変更
			getActivity().getActionBar().setTitle("基本情報設定");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * メニュー表示時
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items already added by the activity or other fragments, so only
		// R.menu.menu is shown.
		menu.clear();
	    inflater.inflate(R.menu.menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Activityへの通知用インターフェース
     */
    public interface OnFragmentInteractionListener {
        /**
         * A host activity implements this to receive a Uri from the fragment.
         */
        void onFragmentInteraction(Uri uri);
    }

}
