/*
 * Shows a preview of one charm design with the chosen surname drawn over it in a brush-style font,
 * and sells that charm as an in-app purchase. onCreate reads the surname and the charm number from
 * the arguments, creates a BillingManager wired to the inner UpdateListener, and loads the font.
 * The button asks for confirmation and then starts the purchase flow; below API 29 it checks the
 * storage write permission first. When a purchase for SKU_OMAMORI arrives it is consumed, and a
 * successful consume shows a dialog whose OK button swaps in MyojiOmamoriCreatedFragment. The
 * billing manager lives from onCreate until onDestroy.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class MyojiOmamoriPreviewFragment extends Fragment {

    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private String myojiKanji = "";
    private int omamoriId;
    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;
    /**
     * Loaded from assets once per fragment in onCreate and applied to the surname text in
     * onCreateView.
     */
    Typeface tKaisho;

    private UpdateListener mUpdateListener;
    private BillingManager mBillingManager;
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    boolean isBillingManagerActive = false;
    /**
     * Product id used in three places: to start the purchase, to match incoming purchases, and as
     * the productId argument for the created-charm screen.
     */
    static final String SKU_OMAMORI ="00220";
    static final int RC_REQUEST = 10001;
    /**
     * Request code for the storage permission request made from the confirm dialog.
     */
    static final int REQUEST_CODE = 1;

    public MyojiOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
        }

        mUpdateListener = new MyojiOmamoriPreviewFragment.UpdateListener();
        // Billing callbacks come back through mUpdateListener; the manager is released in
        // onDestroy.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);

        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");

    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Stores the same keys the arguments use; a null surname is skipped and nothing is written
        // for it.
        if(myojiKanji != null){
            state.putString(ARG_PARAM2, myojiKanji);
        }
        state.putInt(ARG_PARAM3, omamoriId);
        super.onSaveInstanceState(state);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.myoji_omamori_preview, container, false);

        ImageView omamoriImageView = (ImageView)v.findViewById(R.id.omamoriImageView);
        try {

            // The charm number is zero-padded to two digits, so omamoriId 3 opens
            // myoji_omamori/myoji_img_03_preview.png; a missing file throws and the catch below
            // leaves the image empty.
            InputStream is = getResources().getAssets().open("myoji_omamori/myoji_img_"+String.format("%02d",omamoriId)+"_preview.png");

            //ビットマップを取得
            Bitmap img = BitmapFactory.decodeStream(is);

            //SoftReferenceを取得
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(img);
            // img still holds a strong reference here, so get() returns the bitmap that was just
            // decoded.
            Bitmap imgLoad = softRef.get();

            //ビットマップをImageViewに設定
            omamoriImageView.setImageBitmap(imgLoad);
            is.close();

        } catch (Exception e) {
            //何もしない
        }

        FontFitTextView myojiTextView = (FontFitTextView)v.findViewById(R.id.myojiTextView);
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);

        ImageButton omamoriImageButton = (ImageButton)v.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("名字御守を作成");
                builder.setMessage("名字御守を作成しますか？(300円)");
                builder.setPositiveButton("作成する",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // On API 29 and above the purchase starts with no storage permission
                        // check.
                        if(android.os.Build.VERSION.SDK_INT>=29){
                            mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
                        }else{
                            //WRITE_EXTERNAL_STORAGEの権限をリクエストするか検討
                            if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                //必要なし
                                mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, "inapp");
                            }else{
                                //必要あり
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    //リクエストした経験あり
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("お知らせ");
                                    builder.setMessage("ストレージへのアクセスを許可してください");
                                    builder.setNegativeButton("キャンセル", null);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //アプリの設定画面を開く
                                            Intent intent = new Intent();
                                            // Opens this app's details page in system settings,
                                            // where the user can grant the permission by hand.
                                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();

                                } else {
                                    //リクエストした経験ないor今後表示不要を設定した=はじめて起動
                                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                                }
                            }
                        }
                    }
                });
                builder.setNegativeButton("キャンセル", null);
                builder.show();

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
            // Get tracker.
            Tracker t = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();

            // Set screen name.
            t.setScreenName("MyojiOmamoriPreview");

            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar() can be null when the activity has no platform action bar; the catch
            // keeps that from stopping the fragment.
            getActivity().getActionBar().setTitle("名字御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Receives the BillingManager callbacks and turns a matching purchase into a consume, and then
     * into navigation once the consume succeeds.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {

            // 0 は消費成功
            if (result == 0) {

                // A new CompletedListener handles the OK button; this local variable hides the
                // field of the same name.
                CompletedListener mListener = new CompletedListener();
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("完了")
                        .setMessage("御守を購入しました。")
                        .setNeutralButton("OK", mListener)
                        .setCancelable(false)
                        .show();
                // Together with setCancelable(false), this leaves OK as the only way to close the
                // dialog, so the move to the created screen is not skipped.
                dialog.setCanceledOnTouchOutside(false);


            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Only purchases whose SKU equals SKU_OMAMORI are consumed and others are ignored;
            // consuming an in-app item lets it be bought again.
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }

            }
        }
    }


    /**
     * Handles the purchase-complete dialog and opens the created-charm screen with the same
     * surname and charm number.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch ( which ) {

                // Only the neutral OK button is set on that dialog, and any other value does
                // nothing.
                case AlertDialog.BUTTON_NEUTRAL:
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    args.putString("myojiKanji", myojiKanji );
                    args.putInt("omamoriId", omamoriId );
                    args.putString("productId", SKU_OMAMORI);
                    MyojiOmamoriCreatedFragment fragment = new MyojiOmamoriCreatedFragment();
                    fragment.setArguments(args);

                    fragmentTransaction.replace(R.id.container, fragment);
                    // The back button returns to this preview.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    break;

            }

        }

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
