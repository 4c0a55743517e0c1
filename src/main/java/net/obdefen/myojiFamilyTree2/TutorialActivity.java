/*
 * Shows the first-launch tutorial from a bundled HTML page in a WebView and uses the page's links
 * to drive surname registration. When the page follows a URL containing "next.html", a dialog asks
 * for a surname. OK stores the surname in SharedPreferences and starts an AsyncTask whose
 * background step calls postData, which POSTs the surname with the stored email and hashed
 * password. A response body of exactly "success" closes the dialog and finishes the activity. The
 * progressDialog field is shared between the task's pre- and post-execute steps, and the back
 * button sends the user to TopActivity.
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
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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
 * 初回起動時チュートリアル画面
 */
public class TutorialActivity extends TemplateActivity {

	/** 処理中ダイアログ */
	private ProgressDialog progressDialog;

	/** 遷移前から引き継いだ名前 */
	String name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The layout must be set before findViewById below, or the WebView lookup returns null.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tutorial);

	    // アクションバーの背景を設定
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));

	    // 初回のみ遷移前から引き継いだ名前を取得
	    if(savedInstanceState == null || savedInstanceState.isEmpty()) {
		    // Runs only when there is no saved state (or it is empty), so a recreated activity
		    // does not read the intent again; a passed "Sato" becomes "#Sato".
		    if(getIntent().getExtras() != null) {
		    	if(getIntent().getExtras().getString("name") != null)
					// 遷移前から引き継いだ名前
					name = "#" + getIntent().getExtras().getString("name");
		    }
	    }

		// A null listener means OK only dismisses the alert; the tutorial loads behind it
		// regardless.
		new AlertDialog.Builder(this)
				.setTitle("ダウンロードありがとうございます")
				.setMessage("まずは家系図の使い方をご覧ください。チュートリアルをすべて見ていただき、名字を設定すると、家系図作成に入ります。\n\nすでに家系図作成されている方も一度ご覧ください。チュートリアルを見終わりますと、これまでの家系図が表示されます。")
				.setPositiveButton("OK", null)
				.show();

		// チュートリアルを読み込む
		WebView tutorialWebView = (WebView) findViewById(R.id.tutorialWebView);
	    tutorialWebView.loadUrl("file:///android_asset/html/tutorial/tutorial.html");
		tutorialWebView.getSettings().setJavaScriptEnabled(true);
		// Every branch of this client returns true, so the WebView never leaves the tutorial page
		// itself: next.html opens the surname dialog, URLs containing "http" go to an external
		// app, and anything else is swallowed.
		tutorialWebView.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if(url == null) return true;

		    	// contains() matches "next.html" anywhere in the URL, including a query string.
		    	if(url.contains("next.html")) {
					// 名字を入力するダイアログを表示
					final Dialog myojiDialog = new Dialog(TutorialActivity.this);
					myojiDialog.setContentView(R.layout.myoji_dialog);
					myojiDialog.setTitle("名字登録");

					// OKボタンが押された場合、名字を保存して家系図APIを叩く
					myojiDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 名字テキストボックスに入力されたテキストを取得
							String myoji = ((TextView) myojiDialog.findViewById(R.id.myojiText)).getText().toString();

							// 名字が空の場合は処理しない
							if(myoji.length() == 0)
								new AlertDialog.Builder(TutorialActivity.this)
										.setTitle("お知らせ")
										.setMessage("家系図に表示する名字を入力してください")
										.setPositiveButton("OK", null)
										.show();
							else {
								/// 名字をAndroid内部ストレージに保存
								SharedPreferences prefs = TutorialActivity.this.getSharedPreferences(TutorialActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
								// commit() writes synchronously, so the surname is stored before
								// the request starts and stays stored even when the server call
								// fails.
								SharedPreferences.Editor edit = prefs.edit();
								edit.putString("myoji", myoji);
								edit.commit();

								/**
								 * 家系図APIを叩く処理
								 */
								AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
									/** API実行結果 */
									String result = "";

									// Runs on the UI thread before doInBackground; the dialog goes
									// into the activity field so onPostExecute can dismiss it.
									@Override
									protected void onPreExecute() {
										progressDialog = new ProgressDialog(TutorialActivity.this);
										progressDialog.setMessage("登録しています。しばらくお待ちください。");
										progressDialog.setIndeterminate(false);
										progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										progressDialog.show();
									}
									// Runs off the UI thread because postData does network I/O;
									// any exception leaves result as "", which onPostExecute
									// treats as failure.
									@Override
									protected Void doInBackground(Void... params) {
										// 家系図APIを叩く
										try {
											result = postData(myoji);
										} catch (Exception e) { }

										return null;
									}
									// The Void parameter shadows the task's String field, so the
									// check below must use this.result to read the server
									// response.
									@Override
									protected void onPostExecute(Void result) {
										try {
											if (progressDialog != null && progressDialog.isShowing())
												progressDialog.dismiss();

											// 成功すれば次の画面に遷移
											if(this.result != null && this.result.equals("success")) {
												// 名字ダイアログを消す
												myojiDialog.dismiss();

												// このActivityを終了する
												TutorialActivity.this.finish();
											}
											else {
												// The surname dialog stays open on failure, so the
												// user can tap OK again to retry.
												new AlertDialog.Builder(TutorialActivity.this)
														.setTitle("お知らせ")
														.setMessage("登録できませんでした。しばらくお待ちいただき、再度お試しください。")
														.setPositiveButton("OK", null)
														.show();
											}
										} catch(Exception e) { }
									}
								};
								// The thread-pool executor runs tasks in parallel, so each OK tap
								// with a non-empty surname starts its own request.
								asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					});

					// キャンセルボタンが押された場合、ダイアログを非表示にする
					myojiDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling before OK stores and sends nothing; cancelling after OK
							// leaves the surname already saved.
							myojiDialog.dismiss();
						}
					});

					// ダイアログを表示
					myojiDialog.show();

					return true;
				}

		    	// 外部リンクはブラウザで開く
		    	if(url.contains("http")) {
		    		// NEW_TASK together with MULTIPLE_TASK opens the link in a separate task
		    		// outside this app's stack.
		    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    		startActivity(intent);
		    	}
		    	return true;
			}
		});

		// アクションバータイトルを設定
		getActionBar().setTitle("チュートリアル");
	}

	/**
	 * Replaces the default back behaviour: it opens TopActivity and finishes this screen, so back
	 * never returns here.
	 */
	@Override
	public void onBackPressed() {
		try {
			// 戻るボタンが押されたら、家系図起動画面に遷移
			Intent intent = new Intent(this, TopActivity.class);
			startActivity(intent);
			finish();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * APIにパラメータを渡してWebAPIを叩くメソッド
	 */
	String postData(String myoji) {
		// Returns the response body on HTTP 200; a non-200 status (e.g. 500) throws, is caught and
		// logged, and leaves "" as the result.
		String result = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			// スマートフォン内データを呼び出す
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			// URLを組み立て
			String urlStr = getText(R.string.http).toString() + 
							getText(R.string.serverUrl).toString() + 
							"/familyTree/insertFamilyTreeSettingsMyoji.htm";

			// パラメータを準備
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("myoji", myoji));
			// A missing email or hashed password is sent as an empty string rather than omitted.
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
			// Runs on both success and failure, releasing the client's connections after each
			// single-use call.
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated; returning true keeps the menu enabled but empty.
		return true;
	}
}
