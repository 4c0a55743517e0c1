/*
 * Shows the roll family tree introduction page from the server in a WebView under the family tree
 * header.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 巻物家系図の紹介ページ.
 */
public class FamilyTreeRollActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familytree_roll);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.familytree_header_background));
        getActionBar().setTitle("巻物家系図");

        WebView rollWebView = (WebView) findViewById(R.id.rollWebView);
        // With a WebViewClient set, links on the page open inside this WebView instead of being
        // handed to a browser.
        rollWebView.setWebViewClient(new WebViewClient());
        rollWebView.loadUrl(getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/familyTree/familyTreeRollIntro.htm");
    }
}
