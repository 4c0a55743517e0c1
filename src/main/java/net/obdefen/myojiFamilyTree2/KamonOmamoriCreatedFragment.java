/*
 * Builds and saves an image that layers a bundled omamori asset, a kamon PNG downloaded over HTTP
 * and the surname text. onCreate shows a progress dialog and starts a background thread that runs
 * run(), which stores the download in kamonBmp and then signals the handler on the UI thread. The
 * handler adds a DrawingView that reads kamonBmp, omamoriId, myojiKanji and tKaisho when it draws,
 * then waits three seconds on an AsyncTask. saveImage then captures the view's drawing cache as
 * JPEG into app-private storage with a history row, and into shared storage when external storage
 * is mounted.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ActionBar;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.msebera.android.httpclient.HttpEntity;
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
 * A simple {@link Fragment} subclass.
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class KamonOmamoriCreatedFragment extends Fragment implements Runnable {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "kamonId";
    /**
     * These keys name both the incoming arguments and the saved-state entries, and ARG_PARAM1 and
     * ARG_PARAM2 are reused when opening the selection fragment.
     */
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "productId";
    /**
     * kamonId becomes the file name in the download URL built by run().
     */
    private String kamonId = "0";
    private String myojiKanji = "";
    private String productId = "";
    
    /**
     * Return codes of sdcardWriteReady that choose which branch of saveImage runs.
     */
    private static final int SAVE_TO_SD = 0;
    private static final int SAVE_TO_LOCAL = 1;
    
    /**
     * omamoriId picks the asset drawn by DrawingView, zero-padded to two digits, so 7 loads
     * omamori/img_07.png. Each history row also stores it.
     */
    private int omamoriId;
    private boolean omamoriCreated = false;

    private OnFragmentInteractionListener mListener;
    
    Typeface tKaisho;
    SqliteUserData sqliteUserData;
    
    /**
     * Written by the background thread in run() and read by onDraw on the UI thread after the
     * handler message. It is null when the download fails, and the kamon step in onDraw then
     * throws and is caught, so the image is drawn without it.
     */
    Bitmap kamonBmp;
    
    /**
     * Created only in onCreate when no omamori exists yet, so it can be null in onPostExecute,
     * hence the null check there.
     */
    private ProgressDialog progressDialog;

    /**
     * Created with the fragment on the main thread, so handleMessage runs on the UI thread even
     * though run() posts from a background thread. It is always signalled after the download
     * attempt, including when kamonBmp is still null, and does nothing when the fragment's view
     * is gone by then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getView() == null) return;
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
            
            // The view starts INVISIBLE so it stays hidden behind the dialog. It is still measured
            // and laid out, so its drawing cache can be built at capture time.
            drawingView = new DrawingView(getActivity());
            drawingView.setVisibility(View.INVISIBLE);
            linearLayout.addView(drawingView);
            drawingView.refreshDrawableState();
            // This white background ends up behind the captured JPEG. saveImage switches it to
            // transparent after capturing.
            drawingView.setBackgroundColor(Color.WHITE);
            drawingView.invalidate();
            
            // Only the wait runs off the UI thread. The reveal and the capture happen in
            // onPostExecute, which runs back on the UI thread.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {}                        
                
                @Override
                protected Void doInBackground(Void... nothing) {
                     try {
                        Thread.sleep(3000);
                     } catch(InterruptedException ie) {
                        ie.printStackTrace();
                     }
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void nothing) {
                    // This shows the finished image, captures it to storage and then ends the
                    // dialog in that order, unless the view is gone after the wait. omamoriCreated,
                    // kept in the saved state, keeps onCreate from starting another download.
                    if (getView() == null) return;
                    drawingView.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) getView().findViewById(R.id.textView);
                    textView.setVisibility(View.VISIBLE);
                    saveImage();
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    omamoriCreated = true;
                }
            };
            // THREAD_POOL_EXECUTOR lets the wait run in parallel with other AsyncTasks instead of
            // queueing on the default serial executor.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };
    
    public KamonOmamoriCreatedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If a key is missing, getString yields null and getInt yields 0.
            kamonId = getArguments().getString(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            productId = getArguments().getString(ARG_PARAM4);
        }
        // Only the flag is restored here. The other fields always come from the arguments.
        if (savedInstanceState != null) omamoriCreated = savedInstanceState.getBoolean("omamoriCreated");
    	
        // Loaded on every onCreate. onDraw uses it for the surname text.
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
        
        // Shared user database. saveImage inserts one history row into it per successful capture.
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
        
        // The dialog and the download thread start only while no omamori has been produced by this
        // instance or the one it was restored from.
        if(!omamoriCreated){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("作成中");
            progressDialog.setMessage("家紋御守を作成しています。\nしばらくお待ちください・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only closes the dialog. The download thread and the handler still run to
            // completion.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            
            // The thread runs this fragment's own run(), because the fragment implements Runnable.
            Thread thread = new Thread(this);
            thread.start();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(kamonId != null) outState.putString(ARG_PARAM1, kamonId);
        if(myojiKanji != null) outState.putString(ARG_PARAM2, myojiKanji);
        // The flag is saved so a recreated fragment skips both the dialog and the download.
        outState.putInt(ARG_PARAM3, omamoriId);
        outState.putBoolean("omamoriCreated", omamoriCreated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.kamon_omamori_created, container, false);
    	final ImageButton ibtn = (ImageButton) rootView.findViewById(R.id.omamoriImageButton); 
    	ibtn.setOnClickListener(new View.OnClickListener() {         
             public void onClick(View v) {
                // Replaces this fragment in R.id.container and adds the change to the back stack,
                // so Back returns here.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                KamonOmamoriSelectFragment kamonOmamoriSelectFragment = new KamonOmamoriSelectFragment();

                // 家紋IDを渡して次のFragmentを開く
                Bundle args = new Bundle();
                // The kamon ID and the surname are handed back to the selection screen.
                args.putString(ARG_PARAM1, kamonId);
                args.putString(ARG_PARAM2, myojiKanji);
                kamonOmamoriSelectFragment.setArguments(args);

                ft.replace(R.id.container, kamonOmamoriSelectFragment);
                ft.addToBackStack(null);
                ft.commit();
      		}
         });
        
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        try {
            // Fragment が Activity に追加されていない場合は、処理を中断する
            if (!isAdded()) {
                return;
            }

            // Google Analytics
            Tracker tracker = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();
            tracker.setScreenName("KamonOmamoriCreated");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        try{
            // getActionBar returns null when the activity has no platform action bar. The
            // resulting exception is caught and logged.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("家紋御守");
        } catch (Exception e){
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
        public void onFragmentInteraction(Uri uri);
    }
    
    @Override
    public void run() {
        // PNG画像のダウンロード
        try {
            // For a kamonId of "12" the URL ends in /images/kamon/12.png under the configured
            // server host. Exceptions are caught so the handler message below is still sent.
            kamonBmp = downloadImage("http://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always sent, whether the bitmap arrived or not.
        handler.sendEmptyMessage(0);
    }
    
    /**
     * Any status below 400 counts as success, 3xx included, and the body is decoded as an image.
     * The method returns null on an error status, on any exception, or when decodeStream cannot
     * decode the bytes.
     */
    private Bitmap downloadImage(String url){
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(url));
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            if(status < 400){
                HttpEntity entity = httpResponse.getEntity();
                is = entity.getContent();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    
    /**
     * Set only by the storage branch for versions below Q, to the absolute path of the public
     * JPEG.
     */
    String imgFileName;
    
    /**
     * Called by the media scanner once the public file is indexed. It only logs the path.
     */
    MediaScannerConnection.OnScanCompletedListener mScanCompletedListener
    = new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
            //画像スキャンが完了したら、ログに出力する
            Log.v("OnScanCompletedListener", "Scan completed: path = " + path);
        }
    };

    /**
     * bmp keeps the last capture. drawingView exists only after the handler has run, which
     * saveImage relies on.
     */
    Bitmap bmp;
    View drawingView;
    
    /**
     * Returns false when a write in the chosen branch throws, and true otherwise. That includes
     * the local-only branch, which still shows a toast.
     */
    private boolean saveImage(){
        
        // sdcardWriteReady reads the storage state again on each call, so the two checks can see
        // different states.
        if(sdcardWriteReady() == SAVE_TO_SD){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                // The folder myojiOmamori sits directly under the external storage root. mkdir
                // creates only that single level.
                File myDir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
                if(!myDir.exists())	myDir.mkdir();
        
                // The name is the current time in milliseconds. The loop below keeps rebuilding it
                // until the clock gives a name that does not exist yet.
                String fileName = myDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File file = new File(fileName);
                while(file.exists()){
                    fileName = myDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                    file = new File(fileName);
                }
                try {
                    drawingView.setDrawingCacheEnabled(true);
                    // The capture must come before the background is made transparent below, so
                    // that the JPEG keeps its white background.
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    // The pattern yields 14 digits plus .jpg, at one-second resolution. A second
                    // save within the same second reuses the name, and MODE_PRIVATE then
                    // overwrites the earlier file.
                    String historyfileName = sdf.format(date) + ".jpg";
                    FileOutputStream fileOutputStream = getActivity().openFileOutput(historyfileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.close();
                    // The timestamp is stored in whole seconds, from milliseconds divided by 1000.
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, historyfileName, date.getTime() / 1000);
                        
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);
                    
                    FileOutputStream outStream = new FileOutputStream(fileName);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                    outStream.flush();
                    outStream.close();
        
                    imgFileName = fileName;
        
                    String[] paths   = {fileName};
                    String[] mimeType= {"image/jpeg"};
                    // Asks the media scanner to index the new public file so other apps can see
                    // it.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeType, mScanCompletedListener);
                        
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                //MediaStoreを使用する
                String image_name   = System.currentTimeMillis() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME    , image_name);
                values.put(MediaStore.Images.Media.MIME_TYPE     , "image/jpeg");
                values.put(MediaStore.Images.Media.IS_PENDING      , 1);
            
                ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // try-with-resources closes the MediaStore stream even when a later step throws.
                try(OutputStream os = getActivity().getContentResolver().openOutputStream(uri)){
                    drawingView.setDrawingCacheEnabled(true);
                    bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                    drawingView.setDrawingCacheEnabled(false);
                    drawingView.setBackgroundColor(Color.TRANSPARENT);
                    
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
        
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = new Date();
                    String historyfileName = sdf.format(date) + ".jpg";
                    FileOutputStream fileOutputStream = getActivity().openFileOutput(historyfileName, Context.MODE_PRIVATE);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.close();
                    // The history row is inserted only after both JPEGs were written without
                    // error.
                    sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, historyfileName, date.getTime() / 1000);
                } catch (Exception e) {
                    // 書き込めなかった項目は削除して失敗を返す
                    e.printStackTrace();
                    if (uri != null) resolver.delete(uri, null, null);
                    return false;
                }
                // The pending flag is cleared only after the write succeeded.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
        
                // Clearing IS_PENDING makes the finished image visible to other apps.
                resolver.update(uri, values, null, null);
            }
        } else if(sdcardWriteReady() == SAVE_TO_LOCAL){
            long now = System.currentTimeMillis();
            
            try {
                drawingView.setDrawingCacheEnabled(true);
                bmp = Bitmap.createBitmap(drawingView.getDrawingCache(true));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String historyfileName = sdf.format(date) + ".jpg";
                FileOutputStream fout = getActivity().openFileOutput(historyfileName, Context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                fout.close();
                sqliteUserData.insertOmamoriHistory(myojiKanji, omamoriId, productId, historyfileName, date.getTime() / 1000);
                drawingView.setDrawingCacheEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            
            // Reached only after the private copy and its history row were written. Only the
            // public copy is skipped.
            Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
        }
        
        return true;
    }

    /**
     * Only MEDIA_MOUNTED, which means readable and writable, selects SAVE_TO_SD. Read-only,
     * removed or any other state falls back to SAVE_TO_LOCAL.
     */
    private int sdcardWriteReady(){
        // ストレージメディアの状態を取得しマウント済みか未マウントか判断する


        String strStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(strStorageState)){
            // マウント済み
            return SAVE_TO_SD;

        } else{
            // 未マウント
            return SAVE_TO_LOCAL;
        }
    }
    
    /**
     * Lays everything out in units of a 320-wide reference screen, scaled by viewDensity, which is
     * the screen pixel width divided by 320.
     */
    public class DrawingView extends View
    {
        float viewDensity = 0;
        
        //コンストラクタ
        public DrawingView(Context context) 
        {
            super(context);
            setDrawingCacheEnabled(true);
        }
        
        //onDrawイベントハンドラ
        @Override
        protected void onDraw(Canvas canvas) 
        {
            super.onDraw(canvas);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // On a 1080-pixel-wide screen viewDensity is 3.375, so one unit is 3.375 pixels.
            viewDensity = metrics.widthPixels / 320f;
            
            try {
                // アセットを取得します。
                InputStream istr = getResources().getAssets().open("omamori/img_" + String.format("%02d", omamoriId) + ".png");
                // 画像を読み込みます。
                Bitmap bmp = BitmapFactory.decodeStream(istr);
                
                // ソフト参照でビットマップを渡します。
                SoftReference<Bitmap> softref = new SoftReference<Bitmap>(bmp);
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                // The asset is drawn at half its pixel size in units and centred horizontally. For
                // a 400x600 asset on a 1080-pixel screen: (320 - 200) / 2 = 60 units, so left is
                // 202, right is (int)(202.5 + 675) = 877 and bottom is (int)(300 * 3.375) = 1012.
                Rect dest = new Rect((int)(((width / viewDensity - bmp.getWidth() / 2) / 2f) * viewDensity), 0, (int)(((width / viewDensity - bmp.getWidth() / 2) / 2f) * viewDensity + bmp.getWidth() / 2 * viewDensity), (int)(bmp.getHeight() / 2 * viewDensity));
                //画像を描画します。
                canvas.drawBitmap(softref.get(), src, dest, null);
                istr.close();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SoftReference<Bitmap> softref = new SoftReference<Bitmap>(kamonBmp);
                Rect src = new Rect(0, 0, kamonBmp.getWidth(), kamonBmp.getHeight());
                // The kamon fills a 145-unit square that is centred horizontally and starts 121
                // units down. On a 1080-pixel screen that gives left 295, top 408, right 784 and
                // bottom 897. A null kamonBmp throws here and is caught.
                Rect dest = new Rect((int)(((width / viewDensity - 145f) / 2f) * viewDensity), (int)(121f * viewDensity), (int)(145f * viewDensity + ((width / viewDensity - 145f) / 2f) * viewDensity),  (int)(145f * viewDensity + 121f * viewDensity));
                //画像を描画します。
                canvas.drawBitmap(softref.get(), src, dest, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Paint paint = new Paint();
            paint.setARGB(255, 0, 0, 0);
            paint.setAntiAlias(true);
            
            paint.setTypeface(tKaisho);
            
            paint.setColor(Color.WHITE);
			// The text size falls as the surname gets longer: more than 5 characters uses 25
			// units, 4 or 5 use 50, 3 use 70, and 0 to 2 use 90. The start x takes half of size
			// times length off the centre, treating each character as one size wide. For 2
			// characters on 1080 pixels that is 540 - 303.75 = 236.25, with the baseline at 365
			// units.
			if(myojiKanji.length() > 5){
				paint.setTextSize(25f * viewDensity);
				canvas.drawText(myojiKanji, width / 2 - 25f * viewDensity * myojiKanji.length() / 2, 365f * viewDensity, paint);
			} else if(myojiKanji.length() > 3){
				paint.setTextSize(50f * viewDensity);
				canvas.drawText(myojiKanji, width / 2 - 50f * viewDensity * myojiKanji.length() / 2, 365f * viewDensity, paint);
			} else if(myojiKanji.length() > 2){
				paint.setTextSize(70f * viewDensity);
				canvas.drawText(myojiKanji, width / 2 - 70f * viewDensity * myojiKanji.length() / 2, 365f * viewDensity, paint);
			} else {
				paint.setTextSize(90f * viewDensity);
				canvas.drawText(myojiKanji, width / 2 - 90f * viewDensity * myojiKanji.length() / 2, 365f * viewDensity, paint);
			}
        }
        
        @Override
        protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 端末密度の取得
            float density = metrics.widthPixels / 320f;
            // The view always measures exactly screen width by 470 units, whatever the parent
            // asks. On a 1080-pixel screen that is (int)(470 * 3.375) = 1586 pixels tall.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(470*density), View.MeasureSpec.EXACTLY));
        }
    }

}
