/*
 * Builds a surname charm image and saves it once per creation. onCreate shows a progress dialog
 * and starts a thread whose run only posts a message to handler. The handler runs on the thread
 * that created the fragment. It adds a hidden DrawingView that paints the background asset for
 * omamoriId with the surname on top. After a three-second background wait it shows the view and
 * calls saveImage. saveImage captures the view's drawing cache into bmp and writes a JPEG into
 * app-private storage, recorded in the SQLite history. When external storage is mounted, it also
 * writes a copy to shared storage. The omamoriCreated flag, kept in saved state, stops this chain
 * from running again after recreation.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import androidx.fragment.app.FragmentActivity;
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
 * 名字御守の画像を描画し、保存するフラグメント
 */
public class MyojiOmamoriCreatedFragment extends Fragment implements Runnable{
    /**
     * These keys are used both for the fragment arguments and for the saved instance state.
     */
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_PRODUCT_ID = "productId";
    private static final String ARG_OMAMORI_ID = "omamoriId";
    /**
     * These are the two results of sdcardWriteReady, which choose where saveImage writes.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;
    private String myojiKanji = "";
    /**
     * Selects the background asset myoji_img_NN.png, zero-padded to two digits; for example, 7
     * opens myoji_img_07.png.
     */
    private int omamoriId;

    private String productId = "";
    /**
     * Loaded once in onCreate and used by DrawingView for the surname text.
     */
    Typeface tKaisho;
    SqliteUserData sqliteUserData;
    /**
     * Holds the last captured image; each save path compresses this same bitmap for every copy it
     * writes.
     */
    Bitmap bmp;
    /**
     * Created by the handler; saveImage reads its drawing cache, so saving must follow the
     * handler.
     */
    View drawingView;
    /**
     * Set only by the pre-Q shared-storage path, to the written file's path.
     */
    String imgFileName;
    private ProgressDialog progressDialog;
    /**
     * onCreate returns early when this is true, so recreation shows no dialog, starts no thread
     * and saves no second image.
     */
    private boolean omamoriCreated = false;
    /**
     * Each message adds one new DrawingView to the layout; run sends exactly one message per
     * creation.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has no view when the message arrives, nothing is drawn or saved and
            // omamoriCreated stays false.
            if (getView() == null) return;
            LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);
            drawingView = new DrawingView(getActivity());
            // The view stays hidden during the wait. The white background sits behind transparent
            // parts of the asset in the captured bitmap; saveImage clears it after capture.
            drawingView.setVisibility(View.INVISIBLE);
            linearLayout.addView(drawingView);
            drawingView.refreshDrawableState();
            drawingView.setBackgroundColor(Color.WHITE);
            drawingView.invalidate();

            // Only the sleep runs off the main thread; onPostExecute returns to the main thread,
            // where the view and its drawing cache can be used.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {}

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // An interrupt is only printed; onPostExecute still runs and saves.
                        Thread.sleep(3000);
                    }    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // getView() is null here if the fragment's view was destroyed during the
                    // wait; then nothing is shown or saved.
                    if (getView() == null) return;
                    drawingView.setVisibility(View.VISIBLE);
                    ((TextView)getView().findViewById(R.id.textView)).setVisibility(View.VISIBLE);
                    // The result is not checked, so the dialog closes and omamoriCreated becomes
                    // true even when saving failed.
                    saveImage();
                    if ( progressDialog != null && progressDialog.isShowing() )
                    {
                        progressDialog.dismiss();
                    }
                    omamoriCreated = true;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    };
    private OnFragmentInteractionListener mListener;
    /**
     * Only logs the path; the pre-Q save path passes it to scanFile.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener(){

        @Override
        public void onScanCompleted(String path, android.net.Uri uri)
        {
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults remain: empty surname, id 0 and empty product id.
        if(getArguments()!=null) {
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
            productId = getArguments().getString(ARG_PRODUCT_ID);
        }
        if (savedInstanceState != null) omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
        // 作成済みの御守は、画面が作り直されても再び作成しない
        if (omamoriCreated) return;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("作成中");
        progressDialog.setMessage("名字御守を作成しています。\nしばらくお待ちください・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog, but a touch outside cannot; cancelling only hides the dialog
        // and does not stop creation.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The thread does no drawing or saving itself; it only hands off to handler.
        new Thread(this).start();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //画面サイズが変わっても復元されるように
        if (myojiKanji != null)    outState.putString(ARG_MYOJI_KANJI, myojiKanji);
        outState.putInt(ARG_OMAMORI_ID, omamoriId);
        // This flag is the only saved value that onCreate reads back.
        outState.putBoolean("omamoriCreated", omamoriCreated);
        //状態の保存
        super.onSaveInstanceState(outState);
    }


    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public MyojiOmamoriCreatedFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.myoji_omamori_created, container, false);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.omamoriImageButton);
        imageButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // Replaces this fragment in R.id.container with the select screen, passing only
                // the surname. Adding the transaction to the back stack lets Back return here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putString(ARG_MYOJI_KANJI, myojiKanji);

                MyojiOmamoriSelectFragment myojiOmamoriSelectFragment = new MyojiOmamoriSelectFragment();
                myojiOmamoriSelectFragment.setArguments(bundle);

                transaction.replace(R.id.container, myojiOmamoriSelectFragment);
                transaction.addToBackStack(null);
                transaction.commit();


            }});
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // Skipped when the fragment is not attached; any tracker exception is printed and
            // ignored.
            if (!isAdded()) return;
            Tracker t = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();
            t.setScreenName("MyojiOmamoriCreated");
            t.send(new HitBuilders.AppViewBuilder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Any exception, including a missing action bar, is printed, and the title is left
            // unchanged.
            getActivity().getActionBar().setTitle("名字御守");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    @Override
    public void run() {
        handler.sendEmptyMessage(0);

    }
    /**
     * Returns the decoded bitmap only for status codes below 400. It returns null for other
     * statuses and for any exception, and decodeStream itself yields null for non-image data. The
     * network call must run off the main thread.
     */
    private Bitmap downloadImage(String url) {
        try {
            HttpClient httpClient = new DefaultHttpClient();

            HttpGet request = new HttpGet();

            request.setURI(new URI(url));

            HttpResponse response = httpClient.execute(request);

            //ステータスコードが400未満のときだけ画像を取得
            if(response.getStatusLine().getStatusCode() < 400) {
                //イメージデータを取得
                InputStream is = response.getEntity().getContent();

                //BitmapFactoryでInputStreamオブジェクトから、Bitmapオブジェクトを取得
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                is.close();

                return (bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return(null);
    }

    public class DrawingView extends View {

        /**
         * The scale from a 320-unit design width to screen pixels; for example, a 1080 px wide
         * screen gives 3.375.
         */
        float viewDensity = 0;

        public DrawingView(Context context) {
            super(context);
            this.setDrawingCacheEnabled(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            //画面サイズ　横幅取得
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            viewDensity = (float)displayMetrics.widthPixels / 320;

            //御守り背景
            try {
                // Any failure here, such as a missing asset, is printed, and the text is still
                // drawn over the white background.
                InputStream is = getResources().getAssets().open("myoji_omamori/myoji_img_" + String.format("%02d", omamoriId) + ".png");
                Bitmap bitmapOriginal = BitmapFactory.decodeStream(is);
                // bitmapOriginal keeps a strong reference, so srcBitmap.get() below still returns
                // the bitmap.
                SoftReference<Bitmap> srcBitmap = new SoftReference<>(bitmapOriginal);
                Rect src = new Rect(0,0,bitmapOriginal.getWidth(), bitmapOriginal.getHeight());
                // The bitmap is drawn at half its pixel size times viewDensity, with the left edge
                // giving horizontal centring in design units; for example a 400 px image at width
                // 320 and density 1 starts at (320 - 200) / 2 = 60. The right edge is the left
                // edge plus the scaled width.
                Rect dst = new Rect((int)(((width / viewDensity)-(bitmapOriginal.getWidth()/2))/2 * viewDensity),0,(int)(((width / viewDensity)-(bitmapOriginal.getWidth()/2))/2 * viewDensity + (bitmapOriginal.getWidth()/2)* viewDensity),(int)((bitmapOriginal.getHeight()/2)* viewDensity));
                canvas.drawBitmap(srcBitmap.get(), src, dst, null);
                is.close();
            }catch(Exception e){
                e.printStackTrace();
            }

            //文字修飾
            Paint woodPaint = new Paint();
            woodPaint.setARGB(255, 0, 0, 0);// setARGB(透明度(Alfaの値),色の三原色の指定)
            woodPaint.setAntiAlias(true); // 斜線や円などアンチエイリアスを利かせる(ぎざぎざをぼかすことで、きれいにみせる)
            woodPaint.setTypeface(tKaisho);
            woodPaint.setColor(Color.WHITE);//文字の色

            //文字描画
            if (myojiKanji.length() > 5) {
                // Sizes in design units are 25 for more than five characters, 50 for four or five,
                // 70 for three and 90 otherwise. The x position centres the text as if each
                // character were as wide as the text size, at baseline 390. For example, a
                // two-character surname at width 320 and density 1 gets size 90 and x = 160 - 90 =
                // 70.
                woodPaint.setTextSize(25 * viewDensity);//文字の大きさ
                canvas.drawText(myojiKanji, width /2 - (25*viewDensity*myojiKanji.length())/2, 390*viewDensity, woodPaint);//文字の位置
            }else if(myojiKanji.length() > 3){
                woodPaint.setTextSize(50 * viewDensity);//文字の大きさ
                canvas.drawText(myojiKanji, width /2 - (50*viewDensity*myojiKanji.length())/2, 390*viewDensity, woodPaint);//文字の位置
            }else if(myojiKanji.length() > 2){
                woodPaint.setTextSize(70 * viewDensity);//文字の大きさ
                canvas.drawText(myojiKanji, (width /2) - (70*viewDensity*myojiKanji.length())/2, 390*viewDensity, woodPaint);//文字の位置
            }else{
                woodPaint.setTextSize(90 * viewDensity);//文字の大きさ
                canvas.drawText(myojiKanji, width /2 - (90*viewDensity*myojiKanji.length())/2, 390*viewDensity, woodPaint);//文字の位置
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            //画面サイズ　横幅取得
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            float viewDensity = (float)displayMetrics.widthPixels / 320;
            // Forces the view to the full screen width and 470 design units high; for example,
            // 1080 px gives density 3.375 and a height of (int)1586.25 = 1586 px. The text
            // baseline at 390 falls inside this.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(470*viewDensity), MeasureSpec.EXACTLY));
        }

    }

    /**
     * SDカードに画像を保存(作成した名字御守りをデータベースにも保存もする)
     *
     * @return 内部保存に失敗したときfalse
     */
    private boolean saveImage() {

        // SDカードがマウントされているかチェック
        if(sdcardWriteReady() == SAVE_TO_SD){
            // Before Android Q the image is written as a file under the external storage root;
            // from Q on it goes through a MediaStore item.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                //ディレクトリの存在チェック、必要であればディレクトリを作成する。
                File fileDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
                // A failed mkdir shows up as an exception when the file is opened below, and that
                // returns false.
                if(!fileDirectory.exists()){
                    fileDirectory.mkdir();
                }

                // パスを取得する。
                String filePath = fileDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";

                // すでに同じ名前のファイルが存在しないかチェックする。
                File file = new File(filePath);
                // Retries the millisecond name until no file with that name exists.
                while(file.exists()){
                    filePath = fileDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    file = new File(filePath);
                }

                FileOutputStream fileOutputStream;
                try {
                    // 作成した画像をファイル保存
                    drawingView.setDrawingCacheEnabled(true);//描画キャッシュを取得
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));//描画キャッシュからビットマップを生成

                    //名字御守りをSQLiteデータベースに保存
                    SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date now = new Date();
                    String fileName = fileDate.format(now);
                    fileName += ".jpg";

                    //データベースに保存
                    fileOutputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.close();
                    // The history row stores the private file name and the same moment in seconds
                    // since the epoch.
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, now.getTime() / 1000);


                    //SDカードに画像を保存
                    drawingView.setDrawingCacheEnabled(false);
                    // bmp was already captured, so clearing the background changes only the
                    // on-screen view.
                    drawingView.setBackgroundColor(Color.TRANSPARENT);

                    fileOutputStream = new FileOutputStream(filePath);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    imgFileName = filePath;

                    // gallaryに反映させるための処理（SDカードに画像を保存後、これを行う事により保存した画像すぐにGallaryから参照できるようになる）
                    String[] paths = new String[]{filePath};
                    String[] mimeTypes = new String[]{"image/jpeg"};
                    // Asks the media scanner to index the new file so the gallery can show it.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                            paths, mimeTypes, mScanCompletedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            else{
                // Add a media item that other apps shouldn't see until the item is
                // fully written to the media store.
                //ファイル名に現在日時を追加
                String fileName = System.currentTimeMillis() + ".jpg";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // While IS_PENDING is 1, other apps do not see the item.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                // ファイルを保存するContent providerのURIを生成
                ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                Uri collectionUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // URIに出力
                Uri uri = resolver.insert(collectionUri, values);
                // resolver.insert can return null; openOutputStream then throws and the catch
                // below returns false.
                try (OutputStream fos = getActivity().getContentResolver().openOutputStream(uri)) {

                    //作成した画像をファイル保存
                    drawingView.setDrawingCacheEnabled(true);//描画キャッシュを取得
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));//描画キャッシュからビットマップを生成
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);

                    // Write data into the pending URI
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                    // The private copy gets its own time-based name, separate from the shared
                    // display name above.
                    SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date now = new Date();
                    fileName = fileDate.format(now);
                    fileName += ".jpg";

                    //データベースに保存
                    FileOutputStream fileOutputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.close();
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, now.getTime() / 1000);
                } catch (Exception e) {
                    // A write failure removes the pending item, so no broken image reaches the
                    // gallery, and returns false.
                    e.printStackTrace();
                    if (uri != null) resolver.delete(uri, null, null);
                    return false;
                }

                // 保存が完了したことをシステムに伝える
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING is what makes the image visible in the gallery; it runs only
                // when the write above succeeded.
                resolver.update(uri, values, null, null);
            }
        }
        else if(sdcardWriteReady() == SAVE_TO_LOCAL){
            FileOutputStream fileOutputStream;
            long timeStamp = System.currentTimeMillis();

            try {
                //作成した画像をファイル保存
                drawingView.setDrawingCacheEnabled(true);//描画キャッシュを取得
                // This path keeps only the private copy and its history row, because shared
                // storage is not mounted.
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));//描画キャッシュからビットマップを生成

                //名字御守りをSQLiteデータベースに保存
                SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss");
                Date now = new Date();
                String fileName = fileDate.format(now);
                fileName += ".jpg";

                //データベースに保存
                fileOutputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, fileName, now.getTime() / 1000);

                drawingView.setDrawingCacheEnabled(false);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Shown only after the private save succeeded, telling the user the external copy
            // could not be made; the method still returns true.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();

        }
        // Reached after a successful save on any path; only a caught exception in a save path
        // returns false.
        return true;
    }

    /**
     * 画像をLocalに保存させるかどうかを判定します。
     *
     * @return SAVE_TO_SDであれば外部ストレージに保存できる
     */
    private int sdcardWriteReady() {
        // Only MEDIA_MOUNTED counts as writable; any other state, including read-only, selects
        // local saving.
        String status = Environment.getExternalStorageState();

        // SDカードがマウントされているかチェック
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            return SAVE_TO_LOCAL;
        } else {
            return SAVE_TO_SD;
        }
    }

}
