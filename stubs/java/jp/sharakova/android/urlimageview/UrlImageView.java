// Stand-in for the UrlImageView library (not served): an ImageView that hands the loading of
// its URL to Picasso, which loads it in the background.
package jp.sharakova.android.urlimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class UrlImageView extends ImageView {

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        Picasso.get().load(url).into(this);
    }
}
