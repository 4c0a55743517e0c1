/*
 * Hosts the same tutorial page as a fragment and uses its links to send a surname to the server.
 * Following a URL containing "next.html" opens a surname dialog. OK runs an AsyncTask whose
 * background step calls postData with the surname and the stored email and hashed password, and on
 * a "success" body pops the fragment back stack. This flow sends the surname only to the server
 * and never writes it to SharedPreferences. The progressDialog field links the task's pre- and
 * post-execute steps, onStart reports the screen view to Google Analytics, and onActivityCreated
 * sets the action bar title.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * チュートリアル画面
 */
public class TutorialFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "name";

    private OnFragmentInteractionListener mListener;

    /** 遷移前から引き継いだ名前 */
    String name = "";

    /** 処理中ダイアログ */
 	private ProgressDialog progressDialog;

    /**
     * The framework re-creates fragments through this no-argument constructor, so data must travel
     * through setArguments instead.
     */
    public TutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the "name" argument is read; a passed "Sato" is stored as "#Sato".
        if (getArguments() != null) {
        	if(getArguments().containsKey(ARG_PARAM1))
				// 遷移前から引き継いだ名前
				name = "#" + getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Makes the fragment take part in the host activity's options menu callbacks.
		setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tutorial, container, false);

		// チュートリアルを読み込む
		WebView tutorialWebView = (WebView) view.findViewById(R.id.tutorialWebView);
	    tutorialWebView.loadUrl("file:///android_asset/html/tutorial/tutorial.html");
		tutorialWebView.getSettings().setJavaScriptEnabled(true);
		tutorialWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if(url == null) return true;

		    	// Captured here so onPostExecute can pop the back stack after a successful
		    	// registration.
		    	FragmentManager fragmentManager = getFragmentManager();
 				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 				Bundle params = new Bundle();

		    	if(url.contains("next.html")) {
		    		// The dialog uses the host activity as its context, since a fragment is not a
		    		// Context.
		    		final Dialog myojiDialog = new Dialog(getActivity());
			        myojiDialog.setContentView(R.layout.myoji_dialog);
			        myojiDialog.setTitle("名字登録");
			        myojiDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String myoji = ((TextView) myojiDialog.findViewById(R.id.myojiText)).getText().toString();

							// An empty surname only shows a reminder and starts no request.
							if(myoji.length() == 0)
								new AlertDialog.Builder(getActivity())
										.setTitle("お知らせ")
										.setMessage("家系図に表示する名字を入力してください")
										.setPositiveButton("OK", null)
										.show();
							else {
								AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
									String result = "";

									@Override
									protected void onPreExecute() {
										// Runs on the UI thread; stored in the field so
										// onPostExecute can dismiss it.
										progressDialog = new ProgressDialog(getActivity());
										progressDialog.setMessage("データ保存中。しばらくお待ちください。");
										progressDialog.setIndeterminate(false);
										progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										progressDialog.show();
									}
									@Override
									protected Void doInBackground(Void... params) {
										try {
											// Background thread; any exception leaves result as
											// "", which counts as failure below.
											result = postData(myoji);
										} catch (Exception e) { }
										return null;
									}
									@Override
									protected void onPostExecute(Void result) {
										try {
											if (progressDialog != null && progressDialog.isShowing())
												progressDialog.dismiss();

											// 成功すれば前の画面に戻る
											if(this.result != null && this.result.equals("success")) {
												// 名字ダイアログを消す
												myojiDialog.dismiss();

												// Returns to whichever fragment was on screen before
												// this one was pushed.
												fragmentManager.popBackStack();
											}
											else {
												// The surname dialog stays open on failure so the
												// user can retry.
												new AlertDialog.Builder(getActivity())
														.setTitle("お知らせ")
														.setMessage("登録できませんでした。しばらくお待ちいただき、再度お試しください。")
														.setPositiveButton("OK", null)
														.show();
											}
										} catch(Exception e) { }
									}
								};
								// Parallel executor: each OK tap with a non-empty surname starts
								// its own request.
								asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					});
			        myojiDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								myojiDialog.dismiss();
							}
					});

					// ダイアログを表示
			        myojiDialog.show();
		    	}
		    	// 外部リンクはブラウザで開く
		    	else {
			    	// Any URL containing "http" goes to an external app in a separate task.
			    	if(url.contains("http")) {
			    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    		startActivity(intent);
			    	}
			    	// Returning true keeps the WebView on the tutorial for every URL that is not
			    	// next.html.
			    	return true;
		    	}

		    	// Reached only for next.html: returning false lets the WebView load that page
		    	// behind the dialog.
		    	return false;
			}
		});

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference once the fragment leaves its activity.
        mListener = null;
    }

	/**
	 * Google Analyticsに画面情報を送信
	 */
	@Override
	public void onStart() {
	   super.onStart();
	   try {
		   // The cast assumes the application class is MyojiFamilyTree2Application; a failed cast
		   // or a missing activity is caught and logged.
		   Tracker tracker = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();
		   tracker.setScreenName("Tutorial");
		   tracker.send(new HitBuilders.AppViewBuilder().build());
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// アクションバータイトルを設定
			getActivity().getActionBar().setTitle("使い方・Q&A");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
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
    
	/**
	 * APIにパラメータを渡してWebAPIを叩くメソッド
	 */
	String postData(String myoji) {
		// Returns the response body on HTTP 200 and "" on any other status or error.
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			// スマートフォン内データを呼び出す
			SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			// URLを組み立て
			String urlStr = getText(R.string.http).toString() + 
							getText(R.string.serverUrl).toString() + 
							"/familyTree/insertFamilyTreeSettingsMyoji.htm";

			// パラメータを準備
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myoji", myoji));
			// A missing email or hashed password is sent as an empty string.
			params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

			// パラメータはURLに付けず、POSTの本文で送る
			UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(params, "UTF-8");

			// POST通信でWebAPIにアクセス
			HttpPost post = new HttpPost(urlStr);
			post.setHeader("ClientName", "myojiAndroid");
			post.setEntity(paramEntity);
			HttpResponse response = httpClient.execute(post);

			// 結果を処理
			if(response.getStatusLine().getStatusCode() == 200) {
				// 結果を抽出
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, "UTF-8");
			}
			else
				throw new Exception("");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, shutting down this call's connections.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

}
