/*
 * Builds a charm image from a background chosen by omamoriId, a crest chosen by bushoId and the
 * surname in myojiKanji, then saves it and records it in the history table. onCreate reads the
 * arguments, shows a progress dialog and starts a thread that runs run(), which decodes the crest
 * into kamonBmp and sends one message to handler. handler adds an invisible DrawingView, waits
 * three seconds in an AsyncTask, then shows the view and calls saveImage. saveImage copies the
 * view's drawing cache into a JPEG in private storage and, when external storage is mounted, into
 * shared storage as well. The button swaps this fragment for SengokuOmamoriSelectFragment and
 * passes the surname along.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements Runnable so that run() can serve as the body of the worker thread started in
 * onCreate.
 */
public class SengokuOmamoriCreatedFragment extends Fragment implements Runnable{
	// TODO: Rename parameter arguments, choose names that match
	// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
	private static final String ARG_PARAM1 = "bushoId";
	/**
	 * These keys serve both the fragment arguments and the saved state, but ARG_PARAM4 is only
	 * read from the arguments.
	 */
	private static final String ARG_PARAM2 = "myojiKanji";
	private static final String ARG_PARAM3 = "omamoriId";
	private static final String ARG_PARAM4 = "productId";

	/**
	 * sdcardWriteReady returns one of these two codes, and saveImage picks its branch by them.
	 */
	private static final int SAVE_TO_SD = 0;
	private static final int SAVE_TO_LOCAL = 1;

	// TODO: Rename and change types of parameters
	private int bushoId = 1;
	private String myojiKanji = "";
	/**
	 * Selects the background asset sengoku_img_NN.png and is stored with each history row.
	 */
	private int omamoriId;
	private String productId = "";
	/**
	 * Created in handleMessage, drawn by onDraw, and its drawing cache is what saveImage captures.
	 */
	View drawingView;
	Typeface tKaisho;
	/**
	 * Written by run() on the worker thread before the message is sent, and read by onDraw; it
	 * stays null if decoding failed.
	 */
	Bitmap kamonBmp;
	private boolean omamoriCreated = false;

	private ProgressDialog progressDialog;

	private OnFragmentInteractionListener mListener;
	SqliteUserData sqliteUserData;
	/**
	 * Holds the last captured image, shared by every branch of saveImage.
	 */
	Bitmap bmp;
	/**
	 * Set only by the external-file branch used below API level Q.
	 */
	String imgFileName;


	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
	 * so handleMessage runs there and not on the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Nothing is done when the fragment's view is gone by the time the message arrives. The
			// drawing view is added invisible, so it is laid out and drawn before it is shown.
			if (getView() == null) return;
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);
			drawingView = new DrawingView(getActivity());
			drawingView.setVisibility(View.INVISIBLE);
			layout.addView(drawingView);
			drawingView.refreshDrawableState();
			drawingView.setBackgroundColor(Color.WHITE);
			drawingView.invalidate();

			// The three-second sleep runs off the looper thread, which gives the added view time
			// to be measured and drawn before onPostExecute captures its cache.
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... voids) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void aVoid) {
					// 待つ間に画面を離れていれば何もしない
					if (getView() == null) return;
					drawingView.setVisibility(View.VISIBLE);
					((TextView)getView().findViewById(R.id.textView)).setVisibility(View.VISIBLE);
					saveImage();
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// This flag is set only after saveImage has run, whatever it returned. It is kept
					// in the saved state, and onCreate checks it so that an instance restored after
					// the charm was made does not start a second creation.
					omamoriCreated = true;
				}
			};
			// The thread-pool executor keeps this wait from queuing behind other AsyncTasks on the
			// default serial executor.
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	};
	/**
	 * Only logs the scanned path; the scan result does not affect saveImage's return value.
	 */
	MediaScannerConnection.OnScanCompletedListener mScanCompletedListener =
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
				}
			};

	public SengokuOmamoriCreatedFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the defaults stay as they are: bushoId 1, an empty surname and an
		// empty productId.
		if (getArguments() != null) {
			bushoId = getArguments().getInt(ARG_PARAM1);
			myojiKanji = getArguments().getString(ARG_PARAM2);
			omamoriId = getArguments().getInt(ARG_PARAM3);
			productId = getArguments().getString(ARG_PARAM4);
		}
		if (savedInstanceState != null) omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
		// The typeface is loaded on every onCreate, even when creation is skipped, because onDraw
		// needs it whenever the view is drawn.
		tKaisho = Typeface.createFromAsset(
				getActivity().getAssets(),
				"TKaisho-GT01.ttc"
		);

		sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());

		// Creation starts only once, also across recreation. The dialog stays up until
		// onPostExecute dismisses it.
		if (! omamoriCreated) {
			// 処理中ダイアログ
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("作成中");
			progressDialog.setMessage("武将御守を作成しています。\nしばらくお待ちください・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the dialog only hides it: the thread and the AsyncTask keep running and
			// still save the image.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// Started only after the dialog is shown, so the dialog is visible for the whole load,
			// wait and save.
			new Thread(this).start();
		}
	}


	/**
	 * Only bushoId, myojiKanji, omamoriId and the created flag are written here, and myojiKanji
	 * is skipped when it is null.
	 */
	public void onSaveInstanceState(Bundle outState){
		outState.putInt(ARG_PARAM1, bushoId);
		if (myojiKanji != null)
			outState.putString(ARG_PARAM2, myojiKanji);
		outState.putInt(ARG_PARAM3, omamoriId);
		outState.putBoolean("omamoriCreated", omamoriCreated);

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v= inflater.inflate(R.layout.sengoku_omamori_created, container, false);

		// 御守ボタン
		ImageButton imageButton = (ImageButton)v.findViewById(R.id.omamoriImageButton);
		// The new fragment gets only the surname. The transaction is added to the back stack, so
		// pressing back returns here.
		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Bundle arguments = new Bundle();
				arguments.putString(ARG_PARAM2, myojiKanji);
				SengokuOmamoriSelectFragment sengokuOmamoriSelectFragment = new SengokuOmamoriSelectFragment();
				sengokuOmamoriSelectFragment.setArguments(arguments);
				transaction.replace(R.id.container, sengokuOmamoriSelectFragment);
				transaction.addToBackStack(null);
				transaction.commit();

			}
		});

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		// TODO: Update argument type and name
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onStart() {
		super.onStart(); // 最初の行に追加。
		try {
			// Tracker設定。
			if (! isAdded()) return;
			// Any failure, including a detached activity, is printed and ignored, so screen
			// tracking never breaks the screen.
			Tracker t = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();
			t.setScreenName("SengokuOmamoriCreated");
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstancsState){
		super.onActivityCreated(savedInstancsState);
		try {
			// An absent action bar ends up in the catch block, so the title is simply not set.
			getActivity().getActionBar().setTitle("武将御守");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread. The asset name is zero-padded, so bushoId 7 opens busho_07.png.
	 */
	public void run() {
		try {
			InputStream is = getResources().getAssets().open("sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			kamonBmp = new SoftReference<>(bmp).get();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message is sent even when loading failed, so the view is still drawn, without the
		// crest.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Returns null when the status is 400 or higher, or when the request or decoding throws.
	 */
	private Bitmap downloadImage(String url) {

		Bitmap bmp = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			get.setURI(new URI(url));
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();

			if(statusCode < 400) {
				InputStream is = response.getEntity().getContent();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Returns false when an exception occurs while capturing or writing; otherwise it returns
	 * true, including when only the private copy was saved. sdcardWriteReady returns only the two
	 * codes, so one branch always runs.
	 */
	private boolean saveImage() {

		// SDカード使用できるか確認。出来ない場合は背景色付きで画像保存
		if(sdcardWriteReady() == SAVE_TO_SD) {
			// Below Q the image is written as a plain file under a folder on external storage;
			// from Q on it goes through MediaStore.
			if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q) {
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
				if (!dir.exists()) {
					dir.mkdir();
				}
				// The name is the current time in milliseconds, and the loop picks a new time
				// until no file with that name exists.
				String filename = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
				File file = new File(filename);
				while (file.exists()) {
					filename = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
					file = new File(filename);
				}
				try {
					drawingView.setDrawingCacheEnabled(true);
					// createBitmap copies the cache, so bmp stays valid after the cache is
					// disabled below.
					bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Date now = new Date();
					String internalFilename = sdf.format(now) + ".jpg";

					// 御守画像を内部ストレージへ保存。履歴から復元
					FileOutputStream internalFile = getActivity().openFileOutput(internalFilename, ContextWrapper.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, internalFile);
					internalFile.close();
					// The history row stores the private file name and the time in whole seconds,
					// e.g. 1700000000123 ms becomes 1700000000.
					sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, internalFilename, now.getTime() / 1000);

					drawingView.setDrawingCacheEnabled(false);
					// The background is made transparent only after the capture, so the saved JPEG
					// keeps its white background.
					drawingView.setBackgroundColor(Color.TRANSPARENT);

					FileOutputStream fos = new FileOutputStream(filename);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();

					this.imgFileName = filename;

					String[] paths = new String[]{filename};
					String[] mimeTypes = new String[]{"image/jpeg"};
					// Scanning the new file makes it visible to gallery apps without waiting for a
					// full media scan.
					MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, mScanCompletedListener);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				String filename = System.currentTimeMillis() + ".jpg";

				ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
				contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// While IS_PENDING is 1 the entry stays hidden from other apps.
				contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);


				Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

				// try-with-resources closes the MediaStore stream on both success and failure
				// before the catch or the update runs.
				try (OutputStream outputStream = getActivity().getContentResolver().openOutputStream(uri)) {
					drawingView.setDrawingCacheEnabled(true);
					bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
					drawingView.setDrawingCacheEnabled(false);
					drawingView.setBackgroundColor(Color.TRANSPARENT);

					bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Date now = new Date();
					String internalFilename = sdf.format(now) + ".jpg";

					// 御守画像を内部ストレージへ保存。履歴から復元
					FileOutputStream internalFile = getActivity().openFileOutput(internalFilename, ContextWrapper.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, internalFile);
					internalFile.close();
					sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, internalFilename, now.getTime() / 1000);

				} catch (Exception e) {
					// 書き込めなかった項目は削除して失敗を返す
					e.printStackTrace();
					if (uri != null) resolver.delete(uri, null, null);
					return false;
				}
				// The pending flag is cleared only after the write succeeded, so the entry then
				// becomes visible.
				contentValues.clear();
				contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
				resolver.update(uri, contentValues, null, null);

			}

		} else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
			Long tsLong = System.currentTimeMillis();
			try {
				// Only the private copy and the history row are written here; the toast below then
				// tells the user that external saving was not possible.
				drawingView.setDrawingCacheEnabled(true);
				bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date now = new Date();
				String internalFilename = sdf.format(now) + ".jpg";

				// 御守画像を内部ストレージへ保存。履歴から復元
				FileOutputStream internalFile = getActivity().openFileOutput(internalFilename, ContextWrapper.MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, internalFile);
				internalFile.close();
				sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, internalFilename, now.getTime() / 1000);
				drawingView.setDrawingCacheEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
		}
		return true;

	}

	/**
	 * 外部メモリに書き込みできるかチェック
	 */
	private int sdcardWriteReady(){
		// Only MEDIA_MOUNTED counts as writable; a read-only mount or any other state leads to the
		// private-only branch.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			return SAVE_TO_SD; // 書き込み可能
		}else{
			return SAVE_TO_LOCAL; // 書き込み不可能
		}
	}

	// (1)インナークラスを作ります。
	public class DrawingView extends View {
		/**
		 * Pixels per layout unit, where the screen width is 320 units; for 1080 px it is 3.375.
		 */
		float viewDensity = 0;

		public DrawingView(Context context) {
			super(context);

			// The cache is on from construction, and saveImage turns it on again before each
			// capture.
			setDrawingCacheEnabled(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Every size is derived from the display width, not from the view's own width,
			// matching onMeasure.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			this.viewDensity = metrics.widthPixels / 320f;

			// 背景画像
			try {
				// The background is decoded from assets on every draw, and a missing asset just
				// skips it.
				InputStream is = getResources().getAssets().open("sengoku_omamori/sengoku_img_" + String.format("%02d", omamoriId) + ".png");
				Bitmap bg = BitmapFactory.decodeStream(is);
				SoftReference<Bitmap> softBg = new SoftReference<Bitmap>(bg);

				Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
				// The background is drawn at half its pixel size in 320-unit space and centred
				// horizontally. For width 1080, viewDensity is 3.375. With a 400 px wide image:
				// left = ((320 - 200) / 2) * 3.375 = 202, right = 202 + 200 * 3.375 = 877. The right
				// edge adds the left offset, and getWidth()/2 is integer division.
				Rect bgDst = new Rect((int) (((width/viewDensity - bg.getWidth()/2)/2) * viewDensity), 0,
						(int) (((width/viewDensity - bg.getWidth()/2)/2) * viewDensity + bg.getWidth()/2 * viewDensity), (int) (bg.getHeight()/2 * viewDensity));
				canvas.drawBitmap(softBg.get(), src, bgDst, null);
				is.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			// 家紋
			try {
				SoftReference<Bitmap> softKamonBmp = new SoftReference<Bitmap>(kamonBmp);

				Rect kamonSrc = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
				// The crest fills a box 180 by 210 units, centred horizontally with its top at
				// 110. For 1080 px: left (320-180)/2*3.375 = 236, top 371, right 236.25+607.5 =
				// 843, bottom 320*3.375 = 1080.
				Rect kamonDst = new Rect(
						(int)(viewDensity * ((width/viewDensity - 180)/2)),
						(int)(viewDensity * 110),
						(int)(viewDensity * ((width/viewDensity - 180)/2) + 180 * viewDensity),
						(int)(viewDensity * 110 + 210 * viewDensity)
				);
				// When kamonBmp is null the line above throws, and the crest is skipped by the
				// catch block.
				canvas.drawBitmap(softKamonBmp.get(), kamonSrc, kamonDst, null);
			} catch(Exception e) {
				e.printStackTrace();
			}

			Paint paint = new Paint();
			// The ARGB black is overridden by setColor, so the surname is drawn in white.
			paint.setARGB(255, 0, 0, 0);
			paint.setAntiAlias(true);
			paint.setTypeface(tKaisho);
			paint.setColor(Color.WHITE);

			// Names longer than 5 characters use 25 units, 4 to 5 use 50, exactly 3 use 70, and 2
			// or fewer use 90. x centres the text as if each character were one size wide: for 2
			// characters at 1080 px the size is 303.75, so x = 540 - 303.75 = 236.25. The baseline
			// is at 400 units, 1350 px.
			if (myojiKanji.length() > 5) {
				paint.setTextSize(25 * viewDensity);
				canvas.drawText(myojiKanji, width/2 - 25 * viewDensity * myojiKanji.length() / 2f, 400 * viewDensity, paint);
			} else if (myojiKanji.length() > 3) {
				paint.setTextSize(50 * viewDensity);
				canvas.drawText(myojiKanji, width/2 - 50 * viewDensity * myojiKanji.length() / 2f, 400 * viewDensity, paint);
			} else if (myojiKanji.length() > 2) {
				paint.setTextSize(70 * viewDensity);
				canvas.drawText(myojiKanji, width/2 - 70 * viewDensity * myojiKanji.length() / 2f, 400 * viewDensity, paint);
			} else {
				paint.setTextSize(90 * viewDensity);
				canvas.drawText(myojiKanji, width/2 - 90 * viewDensity * myojiKanji.length() / 2f, 400 * viewDensity, paint);
			}

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Fixes the size at the full display width by 470 units, e.g. 1080 by 1586 px, so the
			// background, crest and text all fall inside the captured cache.
			float tmp = metrics.widthPixels / 320f;
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (470 * tmp), MeasureSpec.EXACTLY));  //ここでサイズ指定
		}
	}
}
