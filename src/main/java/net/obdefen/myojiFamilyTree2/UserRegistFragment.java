/*
 * Collects a user's basic profile on a registration screen, registers it with the server on a
 * background thread, and stores the resulting login in shared preferences. The register button
 * listener reads the widgets into the string fields and checks the secret-question choices and the
 * nickname. It then shows a progress dialog and starts a thread that runs this fragment's run
 * method. run calls doRegist, which sends the profile and, on success, replaces the initial
 * password with a generated one; it then leaves the reply in result and posts to the handler. The
 * handler dismisses the progress dialog and either reports failure or saves the credentials and
 * offers the next screen, chosen by the premium flag from the fragment arguments.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

/**
 * Runnable is implemented so the registration request can run on a plain Thread started from the
 * register listener; run is that thread's only entry point.
 */
public class UserRegistFragment extends Fragment implements Runnable {
	/**
	 * Key for the premium flag, read from the fragment arguments in onCreate and written to the
	 * saved state in onSaveInstanceState.
	 */
	private static final String ARG_PARAM1 = "isPremium";

	private OnFragmentInteractionListener mListener;

	/**
	 * Chooses which completion dialog the handler shows. Premium leads on to JoinPremiumFragment;
	 * otherwise the user is offered the my page screen or the top activity.
	 */
	boolean isPremium = false;
	/**
	 * The fields from email through answer3 are written by the register listener on the main
	 * thread before the worker thread starts, and doRegist then reads them on that thread.
	 */
	String email = "";
	String nickname = "";
	String age = "";
	String sex = "";
	String job = "";
	/**
	 * Stays null until the password update in doRegist gets a "success" reply; the handler checks
	 * it for null before saving.
	 */
	String hashedPassword;

	/**
	 * Order matters because the register listener multiplies the selected index by 10. Index 0
	 * sends "0" and index 3, the fourth entry, sends "30".
	 */
	private String[] ageStrings = { "~9歳", "10代", "20代", "30代", "40代", "50代",
			"60代", "70代", "80代", "90代~" };

	/**
	 * The register listener sends the index plus one as a two-digit code, and the last entry,
	 * index 11, is mapped to 99. Inserting or reordering entries changes the codes sent.
	 */
	private String[] jobStrings = { "会社役員・団体役員", "会社員・団体職員", "自営業",
			"専門職", "教職員", "派遣社員", "アルバイト・パート", "大学・大学院生", "小・中・高校生", "主婦・主夫",
			"無職", "その他" };
	/**
	 * Each question field holds the selected spinner index as a decimal string; the default "0"
	 * matches the empty placeholder entry.
	 */
	String question1 = "0";
	String answer1 = "";
	String question2 = "0";
	String answer2 = "";
	String question3 = "0";
	String answer3 = "";

	/**
	 * Entry 0 of each question array is an empty placeholder, and the register listener rejects
	 * index 0 so the placeholder cannot be submitted.
	 */
	private String[] question1Strings = { "", "両親が出会った町の名前は？", "初めての職場での上司の名前は？",
			"子供時代を過ごした町の名前は？", "初めて遊びにいった海の名前は？",
			"初めて購入したアルバムの題名は？", "好きなスポーツチームは？", "母親の旧姓は？", };
	private String[] question2Strings = { "", "十代の頃の親友の名前は？", "初めて飼ったペットの名前は？",
			"初めて覚えた料理は？", "初めて映画館で観た映画は？", "初めて飛行機で行った場所は？",
			"小学生の時に好きだった先生の名前は？" };
	private String[] question3Strings = { "", "憧れの職業は？", "好きな絵本の題名は？",
			"初めて所有した車の名前は？", "子供の頃のニックネームは？",
			"学生時代に好きだった映画スターや登場人物の名前は？", "学生時代に好きだった歌手またはバンドの名前は？" };
	/**
	 * Shown by the register listener before the thread starts and dismissed by the handler when
	 * the reply arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Reply text from doRegist. It is written on the worker thread and read by the handler after
	 * the message arrives; null means the registration request threw.
	 */
	String result;
	/**
	 * Created with the no-argument constructor during fragment construction, so it is bound to the
	 * looper of the constructing thread. handleMessage runs there, not on the worker thread, which
	 * is where the dialogs and preferences below are touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Dismissed first, so the spinner is gone whichever dialog follows.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Null comes from doRegist when the request threw, and an empty string or "fail"
				// is the server's failure reply; all three show the same retry message.
				if (result == null || result.length() == 0
						|| result.equals("fail")) {
					new AlertDialog.Builder(getActivity())
							.setTitle("エラー")
							.setMessage("設定できませんでした。再度お試しください。")
							.setNeutralButton("OK", null).show();
				} else if (result.equals("mailaddress-error")) {
					// A "mailaddress-error" reply shows the same retry message. Any reply other
					// than these checked values falls through to the save branch.
					new AlertDialog.Builder(getActivity())
							.setTitle("エラー")
							.setMessage("設定できませんでした。再度お試しください。")
							.setNeutralButton("OK", null).show();
				} else {
					// Saves the generated address and the password hash to the same preferences
					// file that onCreateView checks. A later visit to this screen then shows the
					// already-set dialog instead of leaving the form in use.
					SharedPreferences pref = getActivity()
							.getSharedPreferences(
									getText(R.string.prefs_name).toString(),
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(getText(R.string.email).toString(), email);
					// If the update in doRegist did not succeed, hashedPassword is still null. The
					// hash of the initial password string, which doRegist sent as the old
					// password, is stored instead.
					editor.putString(getText(R.string.hashedPassword)
							.toString(), hashedPassword != null ? hashedPassword : StringUtil
							.encryptionPassword("DEFAULT_PASSWORD"));
					// Clears the "myoji" entry from the same preferences file in the same edit.
					editor.remove("myoji");
					// commit writes synchronously, so the credentials are stored before either
					// dialog can navigate away.
					editor.commit();

					if (isPremium) {
						// プレミアム会員の場合はカスタムのアラートを表示する。
						new AlertDialog.Builder(getActivity())
								.setTitle("設定完了")
								.setMessage(
										"設定が完了いたしました。\n"
												+ "引き続き、プレミアム会費のお手続きをお願いいたします。\n"
												+ "\n"
												+ "現在ユーザーIDは自動で割り振られております。マイページでユーザーID(メールアドレス)とパスワードをご自身が覚えやすいものに変更することを推奨いたします。変更したユーザーIDとパスワードで他端末へのデータ移行や名字由来net" +
												"のWeb版・家系図など" +
												"を共通のIDとパスワードでご利用頂けるようになります。\n"
												+ "プレミアム会費のお手続き完了後にマイページで設定ください。")
								.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// On OK, JoinPremiumFragment replaces whatever is in
												// R.id.container; the transaction adds no back stack
												// entry.
												FragmentTransaction fragmentTransaction = getFragmentManager()
														.beginTransaction();
												fragmentTransaction
														.replace(
																R.id.container,
																new JoinPremiumFragment(),
																"JoinPremiumFragment");
												fragmentTransaction.commit();
											}
										}).show();
					} else {
						// One listener instance serves both buttons and branches on which button
						// was pressed.
						CompletedListener completedListener = new CompletedListener();
						new AlertDialog.Builder(getActivity())
								.setTitle("設定完了")
								.setMessage(
										"基本情報の設定が完了いたしました。\n"
												+ "現在ユーザーIDは自動で割り振られております。マイページでユーザーID(メールアドレス)とパスワードをご自身が覚えやすいものに変更することを推奨いたします。変更したユーザーIDとパスワードで他端末へのデータ移行や名字由来net" +
												"のWeb版・家系図など" +
												"を共通のIDとパスワードでご利用頂けるようになります。\n"
												+ "今すぐマイページで変更しますか？")
								.setPositiveButton("マイページで変更",
										completedListener)
								.setNeutralButton("今は変更しない",
										completedListener).show();
					}

				}

			} catch (Exception e) {
				// Any exception while building dialogs or saving preferences is printed and
				// otherwise ignored. This includes getActivity returning null after the fragment
				// has detached.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles the non-premium completion dialog. The positive button opens the my page fragment in
	 * the container; the neutral button goes to TopActivity.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// The transaction is begun for every button but committed only on the positive branch.
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				fragmentTransaction.replace(R.id.container,
						new UserMyPageFragment(), "UserMyPageFragment");
				fragmentTransaction.commit();
				break;
			case Dialog.BUTTON_NEUTRAL:
				// Starts TopActivity and finishes the hosting activity, so that activity, and this
				// registration screen with it, leaves the task.
				Intent intent = new Intent(getActivity(),
						TopActivity.class);
				startActivity(intent);
				getActivity().finish();
				break;
			// Any other button value does nothing.
			default:
			}
		}
	}

	// 「登録」ボタン押下時
	Button.OnClickListener registListener = new Button.OnClickListener() {
		// Reads every input in a fixed order and stops at the first failed check with a notice
		// dialog. The request thread starts only after all checks pass.
		public void onClick(View view) {
			// ソフトキーボードを閉じる
			InputMethodManager input = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard for the button's window before any dialog opens.
			input.hideSoftInputFromWindow(view.getWindowToken(), 0);

			// メールアドレスをランダムで作成
			UUID uuid = UUID.randomUUID();
			String id = uuid.toString();
			// A UUID string has the 8-4-4-4-12 hex-digit form, so the first 12 characters are
			// eight hex digits, a hyphen and three more. For example, "123e4567-e89b-..." gives
			// "123e4567-e89".
			id = id.substring(0, 12);
			// The address is built before any check, so each tap generates a new one, even a tap
			// that then fails validation.
			email = id + "@user-app.example";

			// ニックネーム取得
			EditText nicknameText = (EditText) getView().findViewById(
					R.id.nicknameText);
			nickname = nicknameText.getText().toString();

			// 年齢取得
			Spinner ageSpinner = (Spinner) getView().findViewById(
					R.id.age_spinner);
			int agePosition = ageSpinner.getSelectedItemPosition();
			// For example, spinner position 2 becomes 20 and is sent as "20".
			agePosition = agePosition * 10;
			age = Integer.toString(agePosition);

			// 性別取得
			RadioGroup rg = (RadioGroup) getView().findViewById(
					R.id.sexRadioGroup);
			// Any checked id other than radio0, including -1 for no selection, yields "1".
			int id_sex = rg.getCheckedRadioButtonId();
			if (id_sex == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}

			// 職業取得
			Spinner jobSpinner = (Spinner) getView().findViewById(
					R.id.job_spinner);
			int jobPosition = jobSpinner.getSelectedItemPosition();
			// Worked values: position 0 gives 1 and "01", position 10 gives 11 and "11", and
			// position 11 gives 12, which is replaced by 99 and sent as "99".
			jobPosition = jobPosition + 1;
			if (jobPosition == 12) {
				jobPosition = 99;
			}
			// The format pads to two digits, so codes below 10 get a leading zero.
			job = String.format("%1$02d", jobPosition);

			// 質問取得
			Spinner question1Spinner = (Spinner) getView().findViewById(
					R.id.question1Spinner);
			int question1Position = question1Spinner
					.getSelectedItemPosition();
			// Question 1 is checked before questions 2 and 3, and all three before the nickname,
			// so each tap shows only the first notice that applies.
			if (question1Position == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
				.setMessage("秘密の質問1を選択してください").setNeutralButton("OK", null)
				.show();
				return;
			}
			// The index is sent as plain decimal; position 3 becomes "3".
			question1 = String.format("%d", question1Position);

			Spinner question2Spinner = (Spinner) getView().findViewById(
					R.id.question2Spinner);
			int question2Position = question2Spinner
					.getSelectedItemPosition();
			if (question2Position == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
				.setMessage("秘密の質問2を選択してください").setNeutralButton("OK", null)
				.show();
				return;
			}
			question2 = String.format("%d", question2Position);

			Spinner question3Spinner = (Spinner) getView().findViewById(
					R.id.question3Spinner);
			int question3Position = question3Spinner
					.getSelectedItemPosition();
			if (question3Position == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
				.setMessage("秘密の質問3を選択してください").setNeutralButton("OK", null)
				.show();
				return;
			}
			question3 = String.format("%d", question3Position);

			// 質問回答取得
			EditText answer1EditText = (EditText) getView().findViewById(
					R.id.answer1EditText);
			// Answers are read but not checked, so an empty answer is sent as an empty string.
			answer1 = answer1EditText.getText().toString();
			EditText answer2EditText = (EditText) getView().findViewById(
					R.id.answer2EditText);
			answer2 = answer2EditText.getText().toString();
			EditText answer3EditText = (EditText) getView().findViewById(
					R.id.answer3EditText);
			answer3 = answer3EditText.getText().toString();

			// Only a zero-length nickname is rejected; a nickname made of spaces passes.
			if (nickname.length() == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
						.setMessage("ニックネームを入力してください").setNeutralButton("OK", null)
						.show();
				return;
			} else {
				// The dialog is shown before the thread starts because the handler dismisses it
				// when the reply arrives.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle("通信中");
				progressDialog.setMessage("登録中・・・");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Neither back nor an outside touch closes it, so the form cannot be submitted
				// again while a request is running.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				// The worker runs this fragment's run method, which calls doRegist off the main
				// thread because it does network I/O.
				Thread t = new Thread(UserRegistFragment.this);
				t.start();
			}

		}
	};
	// 「個人情報保護に関する方針」ボタン押下時
	Button.OnClickListener privacyListener = new Button.OnClickListener() {
		// Builds the privacy policy as one string, heading by heading, and shows it in a single
		// alert with an OK button; nothing is sent or stored.
		public void onClick(View view) {
			StringBuilder sb = new StringBuilder();
			sb.append("【基本理念】").append("\n");
			sb.append(
					"株式会社サンプル商事（以下「当社」といいます）は、システム・アプリ開発や名字、名前、家系図、寺社サービス事業における最先を担う事業活動を推進するにあたり、顧客情報をはじめとする個人情報を適正に管理保護することが、「２５０年企業となり、愛と平和で公明正大に地球上の多くの人間を豊かにする」というビジョン達成や経営理念である「人間を豊かにする」「正義（正法則）を貫く」「三つの喜び（買う喜び・売る喜び・つくる喜び）」の貫徹、業界の発展、また社会的信用の維持向上において極めて重要であると理解しております。\n")
					.append("そのため、この理念のもと、個人情報保護の重要性を十分認識し、顧客満足・社内管理システム向上のために、以下に個人情報保護方針を定め、これを実行し、個人情報保護マネジメントシステムを推進して参ります。\n");

			sb.append("\n").append("【個人情報の利用目的】\n");
			sb.append("当社は、個人情報を利用目的達成に必要な範囲内に限り利用いたします。利用目的を超えて個人情報を利用する際は、あらかじめご本人の同意を得るなど適切に実施いたします。\n");

			sb.append("\n").append("【個人情報の取り扱いに関する法令、指針およびその他の規範の遵守】\n");
			sb.append("当社は、個人情報の取り扱いに関する法令、国が定める指針およびその他の規範を遵守いたします。\n");

			sb.append("\n").append("【個人情報保護マネジメントシステムの継続的改善】\n");
			sb.append("当社は､個人情報の漏洩､紛失､毀損および改竄の防止､その他の個人情報の安全管理が計られるよう､適切な情報セキュリティ対策ならびに従業員に対する必要かつ適切な監督を行います。\n");

			sb.append("\n").append("【個人情報の苦情および相談対応】\n");
			sb.append("当社は、個人情報の取り扱いに関するご本人または代理人からの苦情、相談を受けつけ、適切かつ迅速に対応いたします。\n");

			sb.append("\n").append("【継続的改善】\n");
			sb.append("当社は、個人情報保護体制を適切に維持する為、コンプライアンス・プログラムを定期的に見直し、その改善に努めます。\n");

			sb.append("\n").append("【個人情報の取得】\n");
			sb.append("当社は、個人情報の利用目的などを明確にし、通知または公表いたします。また書面により、ご本人から直接個人情報を取得する場合は、ご本人の同意を得た上で取得いたします。不正の手段により取得することはございません。\n");

			sb.append("\n").append("【個人情報の第三者への提供】\n");
			sb.append("当社が保有するお客様の個人情報の全部または一部を､利用目的遂行のために外部に委託する場合は､委託先の選定に配慮するとともに､個人情報保護に関する契約を締結した上行います｡当社は､予めお客様の同意を得ずに､個人情報を第三者に提供いたしません｡ただし､法令に定める場合､国の機関もしくは公共団体またはその委託を受けた者からの協力の要請があった場合はその限りではございません。\n");
			
			sb.append("\n").append("【個人情報保護に関する社内教育の徹底】\n");
			sb.append(
					"当社は、全ての従業者に対する教育と率先垂範を行い、本方針の周知徹底ならびに個人情報保護意識の向上を図ります。\n");
			
			sb.append("\n").append("【お問い合わせ窓口】\n");
			sb.append("個人情報保護管理者\n");
			sb.append("事業開発グループ　グループマネージャー\n");
			sb.append("電話番号 000-000-0000\n").append("\n");
			
			sb.append("2007年1月4日制定・施行\n");
			sb.append("2017年8月9日最終改訂" + "\n");
			sb.append("株式会社サンプル商事" + "\n");
			sb.append("代表取締役　山田 太郎").append(" \n");

			new AlertDialog.Builder(getActivity())
					.setTitle("個人情報保護に関する方針")
					.setMessage(sb.toString()).setNeutralButton("OK", null)
					.show();
		}
	};
	// 「利用規約」ボタン押下時
	Button.OnClickListener termsListener = new Button.OnClickListener() {
		// Builds the terms of use text in article order and shows it in one alert. Like the
		// privacy listener, it has no other side effects.
		public void onClick(View view) {
			StringBuilder sb = new StringBuilder();
			sb.append(
					"名字由来net・家系図とは、サンプル運営委員会(以下「当会」という)が運営するサイト及びアプリです。ユーザー「利用規約（以下「本規約」という）」を以下の通り定めます。")
					.append("\n");
			sb.append(
					"名字由来netは本規約に基づき運営され、名字由来netの各サービスの利用を希望し、かつ本規約に同意した方（以下「ユーザー」という）に対して各サービスを提供します。また、ユーザーは各サービスを利用したことにより、本規約の内容を承諾したものとみなします。")
					.append("\n");
			sb.append("1.本則の適用範囲および変更").append("\n");
			sb.append("(1)本則は、全ての名字由来netの利用に関し適用されるものとします。")
					.append("\n");
			sb.append(
					"(2)当会が必要と判断した場合には、ユーザーに通知することなくいつでも本規約の内容を改定することができるものとします。変更後の本規約の内容は本ページ上にアップロードされた時点より有効となります。ご利用の際には本ページに掲載されております最新の利用規約を参照してください。")
					.append("\n");
			sb.append("2.個人情報の考え方").append("\n");
			sb.append("個人情報保護法に基づき、以下の通り個人情報保護ポリシーを制定いたします。")
					.append("\n");
			sb.append("(1)個人情報に関する法令及びその他の規範を遵守いたします。")
					.append("\n");
			sb.append(
					"(2)収集した個人情報は、本サービス(名字由来net)の各アプリ・各サイトで利用いたします。")
					.append("\n");
			sb.append(
					"(3)法令に定める場合を除き、個人情報を、本人の同意を得ることなく、第三者に提供いたしません。")
					.append("\n");
			sb.append("3.IDならびにパスワードの管理").append("\n");
			sb.append("(1)ユーザーは、IDならびにパスワードの管理責任を負うものとします。")
					.append("\n");
			sb.append(
					"(2)ユーザーによるIDならびにパスワードの管理不十分、使用上の過誤、第三者の使用等による損害はユーザーが負担するものとし、当会は一切責任を負わないものとします。")
					.append("\n");
			sb.append(
					"(3)ユーザーは、IDならびにパスワードが第三者に使用されていることが判明した場合、直ちに当会にその旨連絡するとともに、当会からの指示がある場合にはこれに従うものとします。")
					.append("\n");
			sb.append(
					"(4)ユーザーが、IDならびにパスワードを当会に無断で第三者に提供し、これを第三者が利用した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止します。")
					.append("\n");
			sb.append("4.登録の削除").append("\n");
			sb.append(
					"当会は、ユーザーが以下のいずれかに該当すると判断した場合、ユーザーに通知することなくアカウントを削除し、サービスの利用を禁止することができるものとします。")
					.append("\n");
			sb.append("(1) 過去に本規約違反などによりユーザー登録の抹消処分を受けていることが判明した場合。")
					.append("\n");
			sb.append("(2) ユーザーが本規約に違反したと当会が判断した場合。").append("\n");
			sb.append("5.設備等の準備").append("\n");
			sb.append(
					"(1)ユーザーは、携帯電話、通信機器、その他これらに付随して必要となる全ての機器の準備、設置、接続および設定、回線、利用契約の締結ならびに携帯電話サービス、インターネット接続サービスへの加入、その他ユーザー自身の利用する名字由来netのサービスを利用するために必要な準備を、ユーザー自身の費用と責任において行うものとします")
					.append("\n");
			sb.append("6.禁止事項").append("\n");
			sb.append(
					"ユーザーは名字由来netの利用にあたって以下の行為を行ってはならないものとします。")
					.append("\n");
			sb.append(
					"(1)サービスまたはサービスに接続しているサーバーもしくはネットワークを妨害したり、混乱させたりすること、あるいはサービスに接続しているネットワークの使用条件、操作手順、諸規約、規定に従わないこと。")
					.append("\n");
			sb.append(
					"(2)法令、裁判所の判決、決定もしくは命令、または法令上拘束力のある行政措置に違反すること。")
					.append("\n");
			sb.append(
					"(3)公の秩序または善良の風俗を害するおそれのあること(過度に暴力的な表現、露骨な性的表現、その他反社会的な内容を含み他人に不快感を与える表現を投稿、掲載、公開、送信する行為などを含みます。)。")
					.append("\n");
			sb.append("(4)当会または第三者になりすますこと、または意図的に虚偽の情報を流布させること。")
					.append("\n");
			sb.append(
					"(5)当会の事前の同意を得ずに営利を目的として本サービスを利用すること、異性との出会い、交際等を希望することが主な目的と認められること、その他本サービスが予定している利用目的と異なる目的で本サービスを利用すること。")
					.append("\n");
			sb.append("(6)反社会的勢力に対する利益供与その他協力すること。").append("\n");
			sb.append("(7)宗教活動または宗教団体へ勧誘すること。").append("\n");
			sb.append(
					"(8)当会および利用者に無断で、利用者の個人情報、登録情報、利用履歴情報などを収集、開示または提供すること。")
					.append("\n");
			sb.append(
					"(9)当会による本サービスの運営または他の利用者による本サービスの利用を妨害し、これらに支障を与えること。")
					.append("\n");
			sb.append("(10)サイト内に蓄積された情報を不正に書き換え、又は消去すること。")
					.append("\n");
			sb.append(
					"(11)上記(1)から(9)のいずれかに該当する行為を援助または助長すること。")
					.append("\n");
			sb.append("(12)その他、当会が不適当と判断したこと。").append("\n");
			sb.append("7.サービスの利用").append("\n");
			sb.append(
					"(1)ユーザーが名字由来netを利用する際は、その利用に関する一切の責任とリスク（不利益を被るなど）をユーザー自身が負担することを承知したうえで行うことに同意するものとします。")
					.append("\n");
			sb.append(
					"(2)当会は、必要に応じてユーザーのサービスの利用に関する諸規定を作成し、利用の制約をする権利を保有しています。")
					.append("\n");
			sb.append(
					"(3)当会は、ユーザーの通信内容やサービス上のコンテンツを削除すること、または保存しなかったことについて一切責任を負いません。")
					.append("\n");
			sb.append("8.サービスの変更等").append("\n");
			sb.append("当会は、ユーザーに予告無くサービス内容を変更する場合があります。").append("\n");
			sb.append("変更した場合にも、ユーザーに対しては一切責任を負わないものとします。")
					.append("\n");
			sb.append("9.当会の責任の免除").append("\n");
			sb.append(
					"(1)当会は、本サービスに起因して利用者に生じたあらゆる損害について一切の責任を負いません。ただし、本サービスに関する当会と利用者との間の契約(本規約を含みます。)が消費者契約法に定める消費者契約となる場合、本項の免責規定は適用されません。")
					.append("\n");
			sb.append(
					"(2)前項ただし書に定める場合であっても、当会は、当会の過失(重過失を除きます。以下、本項において同じ。)による債務不履行または不法行為により利用者に生じた損害のうち特別な事情から生じた損害(当会または利用者が損害発生につき予見し、または予見し得た場合を含みます。)について一切の責任を負いません。また、当会の過失による債務不履行または不法行為により利用者に生じた損害の賠償は利用者から当該損害が発生した月に受領した利用料の額を上限とします。")
					.append("\n");
			sb.append("10.補償").append("\n");
			sb.append(
					"(1)以下に起因または関連して生じたすべてのクレームや請求については、ユーザーの費用と責任で解決するものとします。")
					.append("\n");
			sb.append("1)ユーザーの本規約違反").append("\n");
			sb.append("2)ユーザーがサービス中に送信および発信したコンテンツ")
					.append("\n");
			sb.append("3)ユーザーによるサービスの利用、またはこれに関連した一切の行動")
					.append("\n");
			sb.append("4)ユーザーによる第三者の権利侵害").append("\n");
			sb.append(
					"(2)(1)のクレームや請求への対応に関連して当会に費用が発生した場合または賠償金等の支払いを行った場合については、ユーザーは当該費用および賠償金等(当会が支払った弁護士費用を含む)を負担するものとします。")
					.append("\n");
			sb.append(
					"(3)ユーザーが他人の名誉を毀損した場合、プライバシー権を侵害した場合、許諾なく第三者の個人情報を開示した場合、著作権法（昭和45年法律第48号）に違反する行為を行った場合その他他人の権利を侵害した場合には、当該ユーザーは自身の責任と費用において解決しなければならず、当会は一切の責任を負いません。")
					.append("\n");
			sb.append("11.リンクの扱いについて").append("\n");
			sb.append(
					"第三者が、サービス上から他のウェブサイトやリソースへのリンクを提供することがありますが、当会はこれらの外部リソースの有用性に対して一切責任を負いません。")
					.append("\n");
			sb.append("ユーザーは、当該サイトやリソースの利用について、ユーザー自身の責任において行うものとします。")
					.append("\n");
			sb.append("12.財産権").append("\n");
			sb.append(
					"(1)ユーザーが送信および発信したものを含め、サービスのすべてのページに関する財産権は当会が所有しています。")
					.append("\n");
			sb.append("(2)サービスに関連して使用されるすべてのソフトウェアは、知的財産権に関する法令等により保護されている財産権および営業秘密を包含しています。")
					.append("\n");
			sb.append(
					"(3)サービス内のコンテンツは、著作権法、商標法、意匠法等により保護されています。")
					.append("\n");
			sb.append("13.安全").append("\n");
			sb.append("当会は、当ウェブサイトの安全の確保に全力を尽くしますが、それを保証することはできません。当ウェブサイトの安全を保つには、皆様のご協力が不可欠です。")
					.append("\n");
			sb.append(
					"(1)当ウェブサイトで不正な商用メッセージ(迷惑メールなど)を投稿することはできません。")
					.append("\n");
			sb.append(
					"(2)利用者は他の人のコンテンツまたは情報を収集することはできません。また、弊社から事前に許可を得ることなく、自動化された手段(情報収集ボット、ロボット、スパイダー、スクレーパーなど)を使用して、当ウェブサイトにアクセスすることはできません。")
					.append("\n");
			sb.append(
					"(3)当ウェブサイトで、ピラミッド商法など、非合法なマルチ商法を行うことはできません。")
					.append("\n");
			sb.append("(4)ウイルスまたはその他の悪質なコードをアップロードしないものとします。")
					.append("\n");
			sb.append("(5)他の人のログイン情報を求めたり、他の人のアカウントにアクセスすることはできません。")
					.append("\n");
			sb.append(
					"(6)他の利用者に対するいじめ、脅迫、嫌がらせに当たる行為は禁止します。")
					.append("\n");
			sb.append("(7)次のようなコンテンツを投稿することはできません。差別的、脅迫的、またはわいせつなコンテンツや、暴力を誘発するようなコンテンツ、ヌード、露骨な、あるいは根拠のない暴力の描写が含まれるコンテンツ。")
					.append("\n");
			sb.append(
					"(8)適切な年齢制限を設けることなく、アルコール関連、出会い目的、またはその他の成人向けコンテンツ(広告を含む)を含む外部のアプリケーションを開発または運営することはできません。")
					.append("\n");
			sb.append(
					"(9)当ウェブサイトを使用して、非合法な行為、誤解を招く行為、悪質な行為、差別的な行為を行わないものとします。")
					.append("\n");
			sb.append("(10)本規約または当会ポリシーの違反を助長または推奨しないものとします。")
					.append("\n");
			sb.append("14.準拠法、裁判管轄").append("\n");
			sb.append(
					"ウェブサイトの利用なら" +
					"びに本利用規定の解釈および適用は、他に別段の定めのない限り、日本国法に準拠するものとします。また、このウェブサイトの利用に関わる全ての紛争については、他に別段の定めのない限り、東京地方裁判所を第一審の専属管轄裁判所とします。")
							.append("\n");
			sb.append("15.利用規約違反について").append("\n");
			sb.append(
					"ユーザーが、本利用規約に違反するような行為等を発見された場合には当会までご連絡ください。")
					.append("\n");
			sb.append("2011年9月30日制定").append("\n");
			sb.append("2016年8月18日改訂").append("\n");

			new AlertDialog.Builder(getActivity()).setTitle("利用規約")
					.setMessage(sb.toString()).setNeutralButton("OK", null)
					.show();
		}
	};

	/**
	 * The framework recreates fragments through this no-argument constructor, which is why the
	 * premium flag arrives through the arguments bundle.
	 */
	public UserRegistFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, or without the key, isPremium keeps its false default.
		if (getArguments() != null && getArguments().containsKey(ARG_PARAM1)) {
			isPremium = getArguments().getBoolean(ARG_PARAM1);
		}
	}

	/**
	 * Saves the premium flag under the same key used for the arguments; onCreate reads the flag
	 * from getArguments, not from this bundle.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(ARG_PARAM1, isPremium);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requests options-menu callbacks for this fragment before the layout is inflated.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.user_regist, container, false);

		// 年齢の選択位置を決める
		Spinner age_spinner = (Spinner) view.findViewById(R.id.age_spinner);
		// Each spinner gets an ArrayAdapter over its array, so the selected position equals the
		// array index that the register listener converts.
		ArrayAdapter<String> adapter_age = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				ageStrings);
		adapter_age
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		age_spinner.setAdapter(adapter_age);

		// 職業の選択位置を決める
		Spinner job_spinner = (Spinner) view.findViewById(R.id.job_spinner);
		ArrayAdapter<String> adapter_job = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				jobStrings);
		adapter_job
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		job_spinner.setAdapter(adapter_job);

		// 質問選択位置を決める
		Spinner question1Spinner = (Spinner) view
				.findViewById(R.id.question1Spinner);
		ArrayAdapter<String> adapter_question1 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				question1Strings);
		adapter_question1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		question1Spinner.setAdapter(adapter_question1);

		Spinner question2Spinner = (Spinner) view
				.findViewById(R.id.question2Spinner);
		ArrayAdapter<String> adapter_question2 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				question2Strings);
		adapter_question2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		question2Spinner.setAdapter(adapter_question2);

		Spinner question3Spinner = (Spinner) view
				.findViewById(R.id.question3Spinner);
		ArrayAdapter<String> adapter_question3 = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				question3Strings);
		adapter_question3
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		question3Spinner.setAdapter(adapter_question3);

		// 「登録」ボタン押下時の処理
		Button registButton = (Button) view.findViewById(R.id.registButton);
		// The three listeners are fields initialized during construction, so they already exist
		// when the buttons are wired here.
		registButton.setOnClickListener(registListener);

		// 「個人情報保護に関する方針」ボタン押下時
		Button privacyButton = (Button) view.findViewById(R.id.privacyButton);
		privacyButton.setOnClickListener(privacyListener);

		// 「利用規約」ボタン押下時
		Button termsButton = (Button) view.findViewById(R.id.termsButton);
		termsButton.setOnClickListener(termsListener);

		// 基本情報が設定されていたらアラートを表示して遷移しない。
		SharedPreferences pref = getActivity().getSharedPreferences(
				getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		// The dialog appears only when both the stored email and the stored hash are non-empty;
		// its OK button pops the back stack to leave this screen. If either value is missing, the
		// form stays in use.
		if (pref.getString(getText(R.string.email).toString(), "").length() != 0) {
			if (pref.getString(getText(R.string.hashedPassword).toString(), "")
					.length() != 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle("基本情報設定")
						.setMessage("すでに設定されています。そのままご利用ください。")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										getFragmentManager().popBackStack();
									}
								}).show();
			}
		}
		if (!isPremium) {
			TextView infoTextView = (TextView) view
					.findViewById(R.id.infoTextView);
		}
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the interaction listener reference when the fragment leaves its activity.
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Reports a screen view to Analytics through the application's tracker. The cast
			// assumes the application class, and any failure, including a ClassCastException, is
			// printed without affecting the screen.
			Tracker t = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();

			// Set screen name.
			t.setScreenName("UserRegist");

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		try {
			// getActionBar returns null when the activity has no framework action bar; the
			// resulting exception is caught and printed.
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setTitle("基本情報設定");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		// result is assigned before the message is sent, so the handler reads the finished reply.
		result = doRegist();
		this.handler.sendEmptyMessage(0);
	}

	/**
	 * サーバーと通信して、ユーザー基本情報を登録する
	 * 
	 * @return 通信結果
	 */
	public String doRegist() {
		// Stays null if building or sending the request throws; the handler treats null as
		// failure.
		String data = null;
		// The URL is built from the scheme and server resources plus a path ending in a query
		// marker, and the parameters go to NetworkUtil's GET helper.
		String url = this.getText(R.string.https).toString()
				+ this.getText(R.string.serverUrl).toString()
				+ "/mapp/userRegist.htm?";

		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("age", age));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("job", job));
			params.add(new BasicNameValuePair("isIosPremium", "true"));
			params.add(new BasicNameValuePair("question1", question1));
			params.add(new BasicNameValuePair("answer1", answer1));
			params.add(new BasicNameValuePair("question2", question2));
			params.add(new BasicNameValuePair("answer2", answer2));
			params.add(new BasicNameValuePair("question3", question3));
			params.add(new BasicNameValuePair("answer3", answer3));

			NetworkUtil api = new NetworkUtil();

			// Any exception while building or sending the request sets data back to null in the
			// catch below.
			api.doGetHttp(url, params);
			data = api.getData();
		} catch (Exception e) {
			data = null;
		}
		// 登録直後の共通の初期パスワードを、このアカウントだけのランダムなパスワードに変更する
		if (data != null && data.equals("success")) {
			try {
				// 130 random bits, printed in base 32 as up to 26 characters, are passed through
				// StringUtil.encryptionPassword; only the result is kept and sent.
				String newHashedPassword = StringUtil.encryptionPassword(new BigInteger(130, new SecureRandom()).toString(32));
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", email));
				// The old password is the hash of the initial string. The same email is sent as
				// both the current and the new address, so only the password changes.
				params.add(new BasicNameValuePair("hashedPassword", StringUtil.encryptionPassword("DEFAULT_PASSWORD")));
				params.add(new BasicNameValuePair("newEmail", email));
				params.add(new BasicNameValuePair("newHashedPassword", newHashedPassword));
				NetworkUtil api = new NetworkUtil();
				api.doPostHttp(this.getText(R.string.https).toString()
						+ this.getText(R.string.serverUrl).toString()
						+ "/mapp/userUpdate.htm", params);
				// hashedPassword is set only on a "success" reply; otherwise it stays null and the
				// handler stores the initial hash.
				if ("success".equals(api.getData())) {
					hashedPassword = newHashedPassword;
				}
			} catch (Exception e) {
				// A failed update is printed but leaves data unchanged, so the registration still
				// reports its own reply.
				e.printStackTrace();
			}
		}
		// Returns the registration reply, not the update reply; the handler decides success from
		// this value alone.
		return data;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
