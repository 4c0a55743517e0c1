/*
 * Shows a paid preview of one charm and runs its purchase. onCreate reads the crest id, surname
 * and charm id from the arguments, creates a BillingManager wired to UpdateListener, and loads the
 * brush font. onCreateView draws the charm preview and the crest from bundled assets and sets the
 * surname in that font. A button tap asks the user to confirm. Then, below Android 10, the
 * write-storage permission must be granted before the purchase flow starts. A purchase of
 * SKU_OMAMORI is consumed at once. A successful consume shows a dialog whose OK replaces this
 * fragment with SengokuOmamoriCreatedFragment, carrying the same ids.
 */
package net.obdefen.myojiFamilyTree2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class SengokuOmamoriPreviewFragment extends Fragment {
    /**
     * Argument keys. The same literal strings are used by onSaveInstanceState, by
     * CompletedListener and by the selection screen that builds this fragment's arguments.
     */
    private static final String ARG_PARAM1 = "bushoId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";

    /**
     * These defaults stay when no arguments bundle is given, so bushoId 1 loads busho_01.png.
     */
    private int bushoId = 1;
    private String myojiKanji = "";
    private int omamoriId = 0;
    /**
     * Loaded once per fragment in onCreate and applied to the surname text in onCreateView.
     */
    Typeface tKaisho;
    private ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    static final int RC_REQUEST = 10001;
    private BillingManager mBillingManager;
    /**
     * This product id is passed to the purchase flow, matched in onPurchasesUpdated and forwarded
     * to the created screen as productId.
     */
    static final String SKU_OMAMORI = "00230";
    /**
     * Request code passed to ActivityCompat.requestPermissions, so the permission result is
     * delivered to the host activity.
     */
    static final int REQUEST_CODE = 1; // write permission
    private UpdateListener mUpdateListener;
    /**
     * Set to true by UpdateListener once billing setup has finished.
     */
    boolean isBillingManagerActive = false;

    public SengokuOmamoriPreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values come only from the arguments bundle. savedInstanceState is not read here.
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            // getString can return null when the key is absent, which is why onSaveInstanceState
            // checks for null.
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
        }
        mUpdateListener = new UpdateListener();
        // The manager reports setup, purchase and consume events to mUpdateListener. It is
        // released in onDestroy.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("bushoId", bushoId);
        // myojiKanji can be null if the argument lacked the key. In that case it is left out of
        // the saved state.
        if(myojiKanji != null)
            outState.putString("myojiKanji", myojiKanji);
        outState.putInt("omamoriId", omamoriId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v =  inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

        // 御守りイメージ
        ImageView iv = (ImageView) v.findViewById(R.id.omamoriImageView);
        String imageDir = "sengoku_omamori";
        // The charm id is zero-padded to two digits, so omamoriId 3 gives
        // sengoku_img_03_preview.png.
        String fname = "sengoku_img_" + String.format("%02d", omamoriId) + "_preview.png";

        // Any failure to open or decode the asset is swallowed, and the ImageView keeps whatever
        // the layout gives it.
        try {
            InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
            Bitmap image = BitmapFactory.decodeStream(istr);
            // The local variable image still holds a strong reference, so get() returns the
            // decoded bitmap, or null if decoding failed.
            SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
            iv.setImageBitmap(sbmp.get());
            istr.close();
        } catch (Exception e) {
        }

        // 家紋イメージ
        UrlImageView urlImage = (UrlImageView) v.findViewById(R.id.kamonImageView);
        // The crest comes from the same asset folder as the charm. For example, bushoId 12 gives
        // busho_12.png.
        fname = "busho_" + String.format("%02d", bushoId) + ".png";
        try {
            InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
            Bitmap image = BitmapFactory.decodeStream(istr);
            SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
            urlImage.setImageBitmap(sbmp.get());
            istr.close();
        } catch (Exception e) {
        }

        // 名字漢字表示
        FontFitTextView tv = (FontFitTextView)v.findViewById(R.id.myojiTextView);
        tv.setTypeface(tKaisho);
        tv.setText(myojiKanji);

        final ImageButton iBtn = (ImageButton) v.findViewById(R.id.omamoriImageButton);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On API 29 and above no storage permission is checked, and the purchase
                        // starts straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Android10(API Level=29)以上
                            // 課金フローを実行し、結果をメッセージで返す
                            mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                        } else {
                            // パーミッションチェック
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // すでに一度拒否されている場合
                                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("お知らせ")
                                            .setMessage("ストレージへのアクセスを許可してください")
                                            .setNegativeButton("キャンセル", null)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // パーミッション設定ページ
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    // The package: URI points the settings screen at
                                                    // this app's details page.
                                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                }
                                else {
                                    // First request for the permission. No purchase starts on this
                                    // path. After granting, another tap on the button reaches the
                                    // purchase branch.
                                    String[] permissionList = new String[1];
                                    permissionList[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(getActivity(), permissionList, REQUEST_CODE);
                                }
                            } else {
                                // 課金フローを実行し、結果をメッセージで返す
                                mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                            }
                        }
                    }
                };
                // Only the positive button runs listener. A null listener on the negative button
                // just dismisses the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SengokuOmamoriPreviewFragment.this.getActivity())
                .setTitle("武将御守を作成")
                .setMessage("武将御守を作成しますか？(300円)")
                .setPositiveButton("作成する", listener)
                .setNegativeButton("キャンセル",null);

                alertDialogBuilder.show();
            }
        });
        return v;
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
            // The cast assumes the application class is MyojiFamilyTree2Application. Any
            // exception, including a detached activity, is printed, and the screen still works.
            Tracker tracker = ((MyojiFamilyTree2Application) this.getActivity().getApplication()).getTracker();
            tracker.setScreenName("SengokuOmamoriPreview");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns null when the activity has no framework action bar. The
            // resulting exception is caught and printed.
            getActivity().getActionBar().setTitle("武将御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This listener gets notified when the state of the billing client changes and also when
     * the purchase list gets updated.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        // 課金システムのセットアップ完了後
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // Only an OK consume result shows the completion dialog. Other results do nothing
            // here.
            if (result == BillingClient.BillingResponse.OK) {
                // The dialog cannot be cancelled by back or by an outside touch, so the user must
                // press OK. That press is the only way to move on to the created screen.
                new AlertDialog.Builder(getActivity())
                         .setTitle("完了")
                         .setMessage("御守を購入しました。")
                         .setNeutralButton("OK", new SengokuOmamoriPreviewFragment.CompletedListener())
                         .setCancelable(false)
                         .show()
                         .setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Purchases of any other SKU fall through the switch and are ignored.
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                        // 購入したアイテムは即消費する
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }

    /**
     * Handles OK on the completion dialog. It uses the enclosing fragment's ids and fragment
     * manager.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the neutral button is set on that dialog, so only BUTTON_NEUTRAL triggers
            // navigation.
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:  // OK
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putInt("bushoId", bushoId);
                    args.putString("myojiKanji", myojiKanji);
                    args.putInt("omamoriId", omamoriId);
                    args.putString("productId", SKU_OMAMORI);
                    SengokuOmamoriCreatedFragment createdFragment = new SengokuOmamoriCreatedFragment();
                    createdFragment.setArguments(args);
                    // Replaces the content of R.id.container and adds the change to the back
                    // stack, so Back returns to this preview.
                    ft.replace(R.id.container, createdFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The null check avoids a call on a manager that onCreate never created.
        if(null != mBillingManager)
            mBillingManager.destroy();
        super.onDestroy();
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

}
