/*
 * Lets the user enter a surname, pick a kamon through OmamoriKamonSearchActivity, and tap one of
 * eight designs to buy a kamon omamori. The purchase is a consumable in-app item:
 * onPurchasesUpdated consumes each purchase of SKU_OMAMORI. A successful consume shows a dialog
 * whose OK opens KamonOmamoriCreatedFragment with the kamon, surname, design number and SKU.
 * kamonId, myojiKanji and omamoriId stay in fields from the choice until the purchase result
 * arrives.
 */
package net.obdefen.myojiFamilyTree2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.util.List;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;

/**
 * 家紋御守を作る: 名字を入れ、家紋検索で家紋を選び、御守のデザインを選んで購入すると家紋御守を作成する。
 */
public class KamonOmamoriSelectFragment extends Fragment {

    /**
     * Item id used both to start the purchase and to pick it out of purchase updates.
     */
    static final String SKU_OMAMORI = "00210";
    static final int REQUEST_KAMON = 1;
    static final int REQUEST_CODE = 2; // write permission

    private String myojiKanji = "";
    /** 選んだ家紋。null の間は御守を作成できない */
    private String kamonId;
    /**
     * Design number 1 to 8, set by confirm.
     */
    private int omamoriId;
    private BillingManager mBillingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // An absent surname keeps the empty default; kamonId may arrive preset through the
            // arguments.
            if (getArguments().getString("myojiKanji") != null) myojiKanji = getArguments().getString("myojiKanji");
            kamonId = getArguments().getString("kamonId");
        }

        mBillingManager = new BillingManager(getActivity(), new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                // 購入した御守を消費できたら完了を伝え、OK で作成画面へ
                if (result == BillingClient.BillingResponse.OK) {
                    // The dialog cannot be cancelled, leaving OK, which calls showCreated, as the
                    // way forward.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("完了")
                            .setMessage("御守を購入しました。")
                            .setNeutralButton("OK", (dialog, which) -> showCreated())
                            .setCancelable(false)
                            .show()
                            .setCanceledOnTouchOutside(false);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    // Purchases of other SKUs are left untouched here.
                    if (SKU_OMAMORI.equals(purchase.getSku())) mBillingManager.consumeAsync(purchase.getPurchaseToken());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamon_omamori_select, container, false);
        ((EditText) v.findViewById(R.id.myojiKanjiEditText)).setText(myojiKanji);
        v.findViewById(R.id.historyButton).setOnClickListener(view -> show(new OmamoriHistoryFragment()));
        // The kamon search answers in onActivityResult under REQUEST_KAMON.
        v.findViewById(R.id.kamonButton).setOnClickListener(view ->
                startActivityForResult(new Intent(getActivity(), OmamoriKamonSearchActivity.class), REQUEST_KAMON));
        showKamon(v);

        // 御守のデザイン 1〜8
        LinearLayout linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);
        for (int i = 1; i <= 8; i++) {
            final int position = i;
            View detailView = inflater.inflate(R.layout.kamon_omamori_select_list, linearLayout1, false);
            // Design i is read with a two-digit number, e.g. i = 3 gives omamori/img_03.png; a
            // missing or unreadable asset is logged and the card stays without an image.
            try (InputStream is = getResources().getAssets().open("omamori/img_" + String.format("%02d", i) + ".png")) {
                ((ImageView) detailView.findViewById(R.id.omamoriImageView)).setImageBitmap(BitmapFactory.decodeStream(is));
            } catch (Exception e) {
                e.printStackTrace();
            }
            detailView.setOnClickListener(view -> confirm(position));
            linearLayout1.addView(detailView);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("家紋御守を作る");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the kamon search changes kamonId; cancelling keeps the
        // earlier choice.
        if (requestCode == REQUEST_KAMON && resultCode == Activity.RESULT_OK) {
            kamonId = data.getStringExtra("kamonId");
            showKamon(getView());
        }
    }

    @Override
    public void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }

    private void showKamon(View v) {
        // Nothing is shown until a kamon is chosen.
        if (kamonId != null) {
            ((UrlImageView) v.findViewById(R.id.kamonImageView)).setImageUrl("http://" + getText(R.string.serverUrl) + "/images/kamon/" + kamonId + ".png");
        }
    }

    /** デザインを選んだとき: 家紋があれば購入を確かめる */
    private void confirm(int position) {
        // The surname is read from the field when the design is tapped, so edits made on this
        // screen are used.
        myojiKanji = ((EditText) getView().findViewById(R.id.myojiKanjiEditText)).getText().toString();
        omamoriId = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("家紋御守を作成");
        // Without a kamon only a notice is shown, though omamoriId and myojiKanji are already
        // updated.
        if (kamonId == null) {
            builder.setMessage("先に「家紋を選ぶ」で家紋を選んでください。").setNeutralButton("OK", null).show();
            return;
        }
        builder.setMessage("家紋御守を作成しますか？(300円)")
                .setPositiveButton("作成する", (dialog, which) -> {
                    // Android 10 より前は保存にストレージの権限が要る
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // With the permission missing, only the request is made; the purchase
                        // starts on a later tap once it is granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                    } else {
                        mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void showCreated() {
        Bundle args = new Bundle();
        args.putString("kamonId", kamonId);
        args.putString("myojiKanji", myojiKanji);
        args.putInt("omamoriId", omamoriId);
        args.putString("productId", SKU_OMAMORI);
        KamonOmamoriCreatedFragment fragment = new KamonOmamoriCreatedFragment();
        fragment.setArguments(args);
        show(fragment);
    }

    private void show(Fragment fragment) {
        // Replaces this fragment and adds it to the back stack, so back returns to the select
        // screen.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }
}
