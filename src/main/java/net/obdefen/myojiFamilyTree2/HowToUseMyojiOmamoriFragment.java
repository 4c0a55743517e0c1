/*
 * Shows usage text for an omamori product and a start button that opens the matching select
 * screen. The title, text and next fragment come from title, howToUse and selectFragment, which
 * subclasses override to reuse the same layout and flow. The surname from the arguments is passed
 * on unchanged to the next fragment. That fragment replaces this one in R.id.container and is
 * added to the back stack, so back returns here.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * 名字御守の使い方。ボタンで名字を渡して御守の選択画面へ進む。
 */
public class HowToUseMyojiOmamoriFragment extends Fragment {

    String myojiKanji = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the arguments lack the key, myojiKanji becomes null and is passed on as null.
            myojiKanji = getArguments().getString("myojiKanji");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.omamori_how_to_use, container, false);
        ((TextView) v.findViewById(R.id.howToUseTextView)).setText(howToUse());
        v.findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = selectFragment();
                Bundle args = new Bundle();
                args.putString("myojiKanji", myojiKanji);
                fragment.setArguments(args);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, once the activity exists, so the hosting activity's action bar carries the
        // title chosen by title().
        getActivity().getActionBar().setTitle(title());
    }

    String title() {
        return "名字御守の使い方";
    }

    String howToUse() {
        return "名字御守は、あなたの名字を書き入れた待ち受け画像の御守です。\n\n"
                + "1. 名字を入力し、御守のデザインを選びます。\n"
                + "2. プレビューを確かめて「この御守を作成する」を押し、購入します（300円）。\n"
                + "3. 作成した御守は「御守履歴」に残り、アルバムへコピーできます。";
    }

    Fragment selectFragment() {
        return new MyojiOmamoriSelectFragment();
    }
}
