/*
 * Draws one person in a family tree from a map of field values. The constructor sets the
 * background from sex, a private flag compared with userId and an unsaved marker, with later
 * checks overriding earlier ones. It also sizes the name text by length and loads portrait and
 * crest images from server URLs. In delete mode the crest slot shows a close icon instead;
 * showDelete switches that slot later using the stored personMap.
 */
package net.obdefen.myojiFamilyTree2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.obdefen.util.widget.VTextView;

public class PersonView extends FrameLayout {

	/**
	 * Holds the map given to the program constructor; it stays empty for views built from XML.
	 */
	public Map personMap = new HashMap();

	// XMLからViewを生成する場合のコンストラクタ
	public PersonView(Context context, AttributeSet attrs) {
		// Inflates no layout and leaves personMap empty.
		super(context, attrs);
	}

	// プログラムからViewを生成する場合のコンストラクタ
	public PersonView(Context context, Map map, int userId, boolean isDeleteMode) {
		super(context);

		// 指定したレイアウトのViewを生成し、このViewを親とします。
		final View view = LayoutInflater.from(context).inflate(
				R.layout.person_view, this);

		// Kept so that getPersonMap and showDelete can read the person's fields later.
		personMap = map;
		FrameLayout personFrameLayout = (FrameLayout) view
				.findViewById(R.id.personFrameLayout);



		// 性別
		if (map.get("sex").toString().equals("0")){
			personFrameLayout.setBackgroundResource(R.drawable.person_man);
		} else {
			personFrameLayout.setBackgroundResource(R.drawable.person_woman);
		}


		//見えなく中のデータか
		if (map.get("privateFlg").toString().equals("1")
				&& userId != Integer.parseInt(map.get("createdUserId").toString())) {
			personFrameLayout.setBackgroundResource(R.drawable.person_invisible);
		}

		// 未保存時は色を変える。
		if (map.containsKey("newData")) {
			personFrameLayout.setBackgroundResource(R.drawable.person_new);
		}

		final int LARGANSIZE = 11;
		final int SMALLSIZE = 9;

		float scale = getResources().getDisplayMetrics().density;
		VTextView nameTextView = (VTextView) view.findViewById(R.id.nameTextView);
		// Font size steps down with the length of surname plus given name. Length 4 gives 11,
		// length 6 gives 9, 7 gives 8, 8 to 10 give 7, and above 10 gives 5, each times the
		// density, e.g. 22 at density 2.0.
		if ((map.get("myojiKanji").toString() + map.get("namae").toString()).length() > 10){
			nameTextView.setTextSize((int) ((SMALLSIZE - 4) * scale));
		} else if ((map.get("myojiKanji").toString() + map.get("namae").toString()).length() > 7){
			nameTextView.setTextSize((int) ((SMALLSIZE - 2) * scale));
		} else if ((map.get("myojiKanji").toString() + map.get("namae").toString()).length() > 6){
			nameTextView.setTextSize((int) ((SMALLSIZE - 1) * scale));
		} else if ((map.get("myojiKanji").toString() + map.get("namae").toString()).length() > 5){
			nameTextView.setTextSize((int) (SMALLSIZE * scale));
		} else {
			nameTextView.setTextSize((int) (LARGANSIZE * scale));
		}

		nameTextView.setText(map.get("myojiKanji").toString() + map.get("namae").toString());

		String personImageUrl = "";
		// Without image1 the portrait view keeps whatever the layout gives it.
		if(map.get("image1") == null
				|| map.get("image1").toString().length() == 0) {
		} else {
			personImageUrl = getContext().getText(R.string.http).toString() + getContext().getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/" + map.get("image1").toString();
			UrlImageView urlImageView = (UrlImageView) view.findViewById(R.id.personImageView);
			urlImageView.setImageUrl(personImageUrl);
		}

		UrlImageView kamonImageView =
				(UrlImageView) view.findViewById(R.id.kamonImageView);
		FrameLayout kamonFrameLayout = (FrameLayout) findViewById(R.id.kamonFrameLayout);
		// Delete mode shows the close icon in the crest slot, visible even for a person without a
		// crest, and clears both backgrounds.
		if (isDeleteMode){
			kamonImageView.setVisibility(View.VISIBLE);
			kamonFrameLayout.setVisibility(View.VISIBLE);
			kamonImageView.setImageResource(R.drawable.close);
			kamonImageView.setBackgroundResource(0);
			kamonFrameLayout.setBackgroundResource(0);

		} else {
			if (map.get("image3") == null
					|| map.get("image3").toString().length() == 0) {
				// INVISIBLE rather than GONE keeps the slot's space in the layout.
				kamonImageView.setVisibility(View.INVISIBLE);
				kamonFrameLayout.setVisibility(View.INVISIBLE);
			} else {
				String imageName = getContext().getText(R.string.http).toString() + getContext().getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/" + map.get("image3").toString();
				kamonImageView.setImageUrl(imageName);
			}
		}

		// officialFlg may be absent; only the value "1" shows the official badge.
		if(map.get("officialFlg") != null){
			if (map.get("officialFlg").toString().equals("1")) {
				ImageView officialImageView = (ImageView) view
						.findViewById(R.id.officialImageView);
				officialImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	public Map getPersonMap(){
		return personMap;
	}

	/**
	 * Unlike the constructor, the crest branch sets the white and grey backgrounds again, because
	 * delete mode cleared them. Switching delete mode off after it was on therefore restores the
	 * crest's frame.
	 */
	public void showDelete(boolean isDeleteMode){

		UrlImageView kamonImageView =
				(UrlImageView) findViewById(R.id.kamonImageView);
		FrameLayout kamonFrameLayout = (FrameLayout) findViewById(R.id.kamonFrameLayout);
		if (isDeleteMode){
			kamonImageView.setVisibility(View.VISIBLE);
			kamonFrameLayout.setVisibility(View.VISIBLE);

			kamonImageView.setImageResource(R.drawable.close);
			kamonImageView.setBackgroundResource(0);
			kamonFrameLayout.setBackgroundResource(0);

		} else {
			if (personMap.get("image3") == null
					|| personMap.get("image3").toString().length() == 0) {
				kamonImageView.setVisibility(View.INVISIBLE);
				kamonFrameLayout.setVisibility(View.INVISIBLE);
			} else {
				String imageName = getContext().getText(R.string.http).toString() + getContext().getText(R.string.serverUrl).toString() + "/familyTree/uploadImages/" + personMap.get("image3").toString();
				kamonImageView.setImageUrl(imageName);
				kamonImageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				kamonFrameLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));

			}
		}
	}

}
