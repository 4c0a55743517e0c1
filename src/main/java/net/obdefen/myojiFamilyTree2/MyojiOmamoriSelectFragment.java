/*
 * Lets the user type a surname and choose one of eight charm designs before previewing it.
 * onCreate prefills the surname from the arguments. onCreateView builds one row per design,
 * numbered 1 to 8, and each row loads its image from assets. Tapping a row passes the text
 * currently in the field and that row's number to MyojiOmamoriPreviewFragment. A separate button
 * opens OmamoriHistoryFragment, and Enter only hides the keyboard.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class MyojiOmamoriSelectFragment extends Fragment {

    private static final String ARG_PARAM1 = "myojiKanji";
    private String myojiKanji = "";
    private OnFragmentInteractionListener mListener;
    String str;
    String yuraiStr;
    private ProgressDialog progressDialog;
    String selectId = "0";

    public MyojiOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.myoji_omamori_select, container, false);

        EditText myojiKanjiEditText = (EditText)v.findViewById(R.id.myojiKanjiEditText);
        // The field is filled only for a non-null, non-empty argument, so otherwise it keeps its
        // layout default.
        if ( myojiKanji != null && myojiKanji.length() != 0 ) {
            myojiKanjiEditText.setText(myojiKanji);
        }
        myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter is consumed, which stops the key from reaching the
                // field; every other key and action returns false and is handled normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // エンターキーが押された
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    return true;

                }
                return false;
            }
        });

        Button logButton = (Button)v.findViewById(R.id.historyButton);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                OmamoriHistoryFragment fragment = new OmamoriHistoryFragment();
                fragmentTransaction.replace(R.id.container, fragment, "OmamoriHistoryFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });


        // Rows are inflated with a null parent, so root layout params in the row XML are not
        // applied; addView then uses the LinearLayout defaults.
        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linearLayout1;
        linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);

        // Runs i = 1 through 8 inclusive, making eight rows; the same number later becomes
        // omamoriId in the preview.
        for( int i =1 ; i <= 8; i++ ) {

            // A final copy of the loop variable lets each row's click listener keep its own
            // number.
            final int position = i;

            View detailView = layoutInflater.inflate(R.layout.kamon_omamori_select_list, null);

            ImageView omamoriImageView = (ImageView)detailView.findViewById(R.id.omamoriImageView);
            try {
                // For i = 5 this opens myoji_omamori/myoji_img_05.png; the preview screen loads
                // the same number with a _preview suffix. On failure the row is still added, with
                // no image.
                InputStream is = getResources().getAssets().open("myoji_omamori/myoji_img_"+String.format("%02d",i)+".png");
                //ビットマップを取得
                Bitmap img = BitmapFactory.decodeStream(is);
                //SoftReferenceを取得
                SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(img);
                Bitmap imgLoad = softRef.get();
                //ビットマップをImageViewに設定
                omamoriImageView.setImageBitmap(imgLoad);
                is.close();
            } catch (Exception e) {
            }

            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    // The field is read at click time, so the preview gets whatever is typed now
                    // (an empty string if blank), not the original argument.
                    EditText myojiKanjiEditText = (EditText) getView().findViewById(R.id.myojiKanjiEditText);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("myojiKanji", myojiKanjiEditText.getText().toString());
                    args.putInt("omamoriId", position);
                    MyojiOmamoriPreviewFragment fragment = new MyojiOmamoriPreviewFragment();
                    fragment.setArguments(args);
                    // The tag lets this preview fragment be found again through the
                    // FragmentManager.
                    fragmentTransaction.replace(R.id.container, fragment, "MyojiOmamoriPreviewFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                }
            });

            linearLayout1.addView(detailView);

        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        if(myojiKanji != null){
            // Saves the argument value, not any text edited in the field since.
            state.putString(ARG_PARAM1, myojiKanji);
        }
        super.onSaveInstanceState(state);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any failure here, such as an application of another class, is caught and printed so the
        // screen still starts.
        try {
            // Get tracker.
            Tracker t = ((MyojiFamilyTree2Application) getActivity().getApplication()).getTracker();

            // Set screen name.
            t.setScreenName("MyojiOmamoriSelect");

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
            getActivity().getActionBar().setTitle("名字御守を作る");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);

    }


}
