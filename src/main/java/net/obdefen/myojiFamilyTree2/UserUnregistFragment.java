/*
 * The button opens a yes/no dialog, and only yes calls unregist, which posts the stored email and
 * password hash on a worker thread. On a "success" reply, the main thread clears both stored
 * values, resets the premium flag on the application object and restarts at TopActivity. There the
 * empty values send the user to registration. Any other reply, or a failed request, leaves the
 * stored login as it was and shows a notice.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.obdefen.util.network.NetworkUtil;

import java.util.ArrayList;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * 退会: after a confirmation the account and its data are removed on the server, and the stored
 * login is cleared as a logout does.
 */
public class UserUnregistFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_unregist, container, false);
        view.findViewById(R.id.unregistButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("退会")
                        .setMessage("退会すると家系図のデータはすべて削除されます。退会しますか？")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregist();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        return view;
    }

    private void unregist() {
        // Final so that onPostExecute can use the same preferences to clear the login.
        final SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
        params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
        final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userUnregist.htm";
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    NetworkUtil nu = new NetworkUtil();
                    nu.doPostHttp(url, params);
                    return nu.getData();
                } catch (Exception e) {
                    // Exceptions, including the one NetworkUtil throws for a non-200 status, turn
                    // into null and so into the failure notice.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if ("success".equals(result)) {
                    // Empty strings rather than removed keys: TopFragment reads a missing key as
                    // "" too, so both mean no account.
                    prefs.edit().putString(getText(R.string.email).toString(), "")
                            .putString(getText(R.string.hashedPassword).toString(), "").commit();
                    ((MyojiFamilyTree2Application) getActivity().getApplication()).isPremium = "0";
                    // The current activity finishes after TopActivity is started, so back does not
                    // return to this screen.
                    startActivity(new Intent(getActivity(), TopActivity.class));
                    getActivity().finish();
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle("お知らせ")
                            .setMessage("退会できませんでした。ログインしてから再度お試しください。")
                            .setPositiveButton("OK", null).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("退会");
    }
}
