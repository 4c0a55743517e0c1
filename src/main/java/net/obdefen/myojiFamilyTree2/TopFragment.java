/*
 * The checks run in onResume, so they repeat each time the screen comes back, not only at launch.
 * The stored login is read from private preferences. Whether a login is still needed is judged
 * only by the shared cookie store being empty. The login request runs on the thread pool and its
 * reply is never read, so the tutorial check goes ahead without waiting for it.
 */
package net.obdefen.myojiFamilyTree2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;

import java.util.ArrayList;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * トップ画面. Without an account it hands over to the basic info registration; with one it
 * logs in once (the family-tree calls need the session) and, while no surname is set, opens the
 * tutorial first.
 */
public class TopFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_fragment, container, false);
        view.findViewById(R.id.familyTreeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FamilyTreeActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.app_name);
        final SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        final String email = prefs.getString(getText(R.string.email).toString(), "");
        final String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        // Either value being empty counts as no account; "" is also what a missing key yields.
        if (email.length() == 0 || hashedPassword.length() == 0) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new UserRegistSelectFragment(), "UserRegistSelectFragment").commit();
            // Returning here keeps the login and tutorial steps from running for a fragment that
            // has just been replaced.
            return;
        }
        // The cookie store is static and shared by the whole process. Once any response has set a
        // cookie, later resumes skip this step; a new process starts with an empty store and logs
        // in again.
        if (SerializableCookieStore.cookieStore.getCookies().isEmpty()) {
            final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userLogin.htm";
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("email", email));
                        params.add(new BasicNameValuePair("hashedPassword", hashedPassword));
                        new NetworkUtil().doPostHttp(url, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The "myoji" key is read directly, and the tutorial opens on every resume until a value
        // is stored.
        if (prefs.getString("myoji", "").length() == 0) {
            startActivity(new Intent(getActivity(), TutorialActivity.class));
        }
    }
}
