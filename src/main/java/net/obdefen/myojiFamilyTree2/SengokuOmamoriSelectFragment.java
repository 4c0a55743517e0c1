/*
 * Lets the user type a surname, choose a warlord crest and pick one of eight charm designs, then
 * opens the preview screen. onCreateView builds two item lists from asset images. The first is one
 * crest entry per name in bushoNames, and the second is a fixed eight charm entries. Tapping a
 * crest updates the shared bushoId field, the large crest image and the name label. Tapping a
 * charm reads the current text of the surname field together with bushoId and replaces this
 * fragment with SengokuOmamoriPreviewFragment, passing both plus the charm number. A separate
 * button opens OmamoriHistoryFragment.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import jp.sharakova.android.urlimageview.UrlImageView;

public class SengokuOmamoriSelectFragment extends Fragment {
    /**
     * Argument key. The same literal is also used for the saved state and for the arguments passed
     * to the preview screen.
     */
    private static final String ARG_PARAM1 = "myojiKanji";

    private String myojiKanji = "";

    String yuraiStr;
    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;

    String str;
    /**
     * The crest id is 1-based and is used both for busho_NN.png and as bushoNames[bushoId - 1]. It
     * is not written to the saved state.
     */
    private int bushoId = 1;
    String selectId = "0";
    /**
     * The number of entries here sets how many crest items are built, and position i shows
     * bushoNames[i - 1].
     */
    String[] bushoNames = new String[] {"織田信長","武田信玄","上杉謙信","徳川家康","豊臣秀吉",
    "伊達政宗","真田信繁","黒田官兵衛","直江兼続","毛利元就","島津貴久","北条氏康","大友宗麟",
    "長宗我部元親","龍造寺隆信"};

    public SengokuOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves the empty-string default in place.
            if (getArguments().getString(ARG_PARAM1) != null)
                myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(myojiKanji != null)
            outState.putString("myojiKanji", myojiKanji);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v =  inflater.inflate(R.layout.sengoku_omamori_select, container, false);

        // 名字漢字
        EditText editText = (EditText) v.findViewById(R.id.myojiKanjiEditText);
        // An empty or null surname leaves the field as the layout defines it.
        if(myojiKanji != null && myojiKanji.length() != 0) {
            editText.setText(myojiKanji);
        }
        editText.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            // キーボードの[Enter]が押されたかどうかを判定して処理を分岐
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // キーボードを隠す
                InputMethodManager im = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
            }
        });

        // お守り履歴
        Button historyButton = (Button) v.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the history screen in R.id.container under a tag, with a back-stack entry
                // so Back returns here.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment fragment = new OmamoriHistoryFragment();
                ft.replace(R.id.container, fragment, "OmamoriHistoryFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // 武将家紋
        LayoutInflater inflater_ =
                (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Crest items are appended to this container in id order.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.linearLayout2);
        String imageDir = "sengoku_omamori";
        String fname = "";
        // The loop runs from 1 to bushoNames.length, so item ids match the 1-based file names
        // busho_01.png through busho_15.png.
        for(int i = 1; i <= bushoNames.length; i++) {
            // Inflated with no parent. The view is attached by layout.addView at the end of the
            // loop body.
            View itemView = inflater_.inflate(R.layout.sengoku_omamori_select_list, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.sengokuOmamoriImageView);
            fname = "busho_" + String.format("%02d", i) + ".png";
            try {
                InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
                Bitmap image = BitmapFactory.decodeStream(istr);
                SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
                iv.setImageBitmap(sbmp.get());
                istr.close();
            } catch (Exception e) {
            }

            // A final copy of i lets the anonymous listener keep this item's id.
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the choice in the field that the charm click handler and the header
                    // label read later.
                    bushoId = position;
                    // Here v is the fragment's root view captured from onCreateView, not the
                    // tapped item, which is named view.
                    UrlImageView iv = (UrlImageView) v.findViewById(R.id.kamonImageView);
                    String fname = "busho_" + String.format("%02d", bushoId) + ".png";
                    try {
                        InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
                        Bitmap image = BitmapFactory.decodeStream(istr);
                        SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
                        iv.setImageBitmap(sbmp.get());
                        istr.close();
                    } catch (Exception e) {
                    }
                    // 選択中の武将名更新
                    TextView tv = (TextView) v.findViewById(R.id.bushoTextView);
                    // For example, tapping the third crest sets bushoId 3 and shows bushoNames[2].
                    tv.setText("選択中の武将：" + bushoNames[bushoId-1]);
                }
            });
            layout.addView(itemView);
        }

        /* 御守り */
        LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);
        // The eight charm designs are a fixed count that does not depend on bushoNames.
        for(int i = 1; i <= 8; i++) {
            View itemView = inflater_.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.omamoriImageView);
            // The list uses sengoku_img_NN.png, while the preview screen loads the matching
            // sengoku_img_NN_preview.png.
            fname = "sengoku_img_" + String.format("%02d", i) + ".png";
            try {
                InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
                Bitmap image = BitmapFactory.decodeStream(istr);
                SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
                iv.setImageBitmap(sbmp.get());
                istr.close();
            } catch (Exception e) {
            }

            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // キーボードを隠す
                    InputMethodManager im = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // 名字漢字
                    EditText editText = (EditText) getView().findViewById(R.id.myojiKanjiEditText);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    // Sends the most recently tapped crest, or the default 1 if none was tapped.
                    args.putInt("bushoId", bushoId);
                    args.putString("myojiKanji", editText.getText().toString());
                    // The charm number, from 1 to 8, becomes omamoriId in the preview fragment.
                    args.putInt("omamoriId", position);
                    Fragment fragment = new SengokuOmamoriPreviewFragment();
                    fragment.setArguments(args);
                    ft.replace(R.id.container, fragment, "SengokuOmamoriPreviewFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
            layout1.addView(itemView);
        }

        // 家紋
        UrlImageView iv = (UrlImageView) v.findViewById(R.id.kamonImageView);
        // Shows the crest for the current bushoId when the view is first built, which is
        // busho_01.png by default.
        fname = "busho_" + String.format("%02d", bushoId) + ".png";
        try {
            InputStream istr = getResources().getAssets().open(imageDir + "/" + fname);
            Bitmap image = BitmapFactory.decodeStream(istr);
            SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(image);
            iv.setImageBitmap(sbmp.get());
            istr.close();
        } catch (Exception e) {
        }

        // 選択中の武将名
        TextView tv = (TextView) v.findViewById(R.id.bushoTextView);
        // Starts the label at the current selection. For example, the default bushoId 1 shows
        // bushoNames[0].
        tv.setText("選択中の武将：" + bushoNames[bushoId-1]);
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
            Tracker tracker = ((MyojiFamilyTree2Application) this.getActivity().getApplication()).getTracker();
            tracker.setScreenName("SengokuOmamoriSelect");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("武将御守を作る");
        } catch (Exception e) {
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

}
