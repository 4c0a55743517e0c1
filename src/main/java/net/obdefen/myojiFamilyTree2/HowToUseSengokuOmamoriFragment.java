/*
 * Reuses the myoji omamori usage screen with its own title and text; the start button leads to
 * SengokuOmamoriSelectFragment, passing the surname the same way.
 */
package net.obdefen.myojiFamilyTree2;

import androidx.fragment.app.Fragment;

/**
 * 武将御守の使い方。名字御守の使い方と同じ画面で、進む先が武将御守の選択画面。
 */
public class HowToUseSengokuOmamoriFragment extends HowToUseMyojiOmamoriFragment {

    @Override
    String title() {
        return "武将御守の使い方";
    }

    @Override
    String howToUse() {
        return "武将御守は、戦国武将の家紋とあなたの名字を入れた待ち受け画像の御守です。\n\n"
                + "1. 名字を入力し、武将と御守のデザインを選びます。\n"
                + "2. プレビューを確かめて「この御守を作成する」を押し、購入します（300円）。\n"
                + "3. 作成した御守は「御守履歴」に残り、アルバムへコピーできます。";
    }

    @Override
    Fragment selectFragment() {
        return new SengokuOmamoriSelectFragment();
    }
}
