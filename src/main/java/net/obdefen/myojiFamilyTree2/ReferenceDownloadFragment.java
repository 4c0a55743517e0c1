/*
 * Shows a server page for downloading reference material inside a web view, and titles the action
 * bar once the activity exists.
 */
package net.obdefen.myojiFamilyTree2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 資料ダウンロードのページ. TemplateActivity.onBackPressed steps back in its web view.
 */
public class ReferenceDownloadFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reference_download, container, false);
        WebView webView = (WebView) view.findViewById(R.id.referenceDownloadWebView);
        // Without a WebViewClient, a tapped link would open in an outside browser. With one, the
        // link loads in this view, so its page history stays here for back steps.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/referenceDownload.htm");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here rather than in onCreateView because the action bar belongs to the
        // activity.
        getActivity().getActionBar().setTitle("資料ダウンロード");
    }
}
