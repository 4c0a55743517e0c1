/*
 * The inflated view is kept in a field so the small helpers can read the inputs and refresh the id
 * label. A tap on the change button checks the three inputs, hashes the new password and hands off
 * to update. update posts the stored credentials together with the new ones on a worker thread.
 * The reply text decides the outcome on the main thread, and only a success writes the new id and
 * hash to preferences.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

import java.util.ArrayList;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * マイページ: shows the user id (email) and changes the user id and password on the server.
 */
public class UserMyPageFragment extends Fragment {

    /**
     * Set in onCreateView; the helpers below need it, so they work only after that call.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_mypage, container, false);
        showUserId();
        view.findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newEmail = text(R.id.newEmailText);
                String password = text(R.id.newPasswordText);
                // Emptiness is checked first, so two empty password fields are reported as missing
                // input rather than passing the match check.
                if (newEmail.length() == 0 || password.length() == 0) {
                    message("新しいユーザーIDとパスワードを入力してください");
                } else if (!password.equals(text(R.id.newPasswordConfirmText))) {
                    message("パスワードと確認用パスワードが一致しません");
                } else {
                    try {
                        // Only the SHA-256 hex string is sent. If hashing throws, the error is
                        // printed and no request is made.
                        update(newEmail, StringUtil.encryptionPassword(password));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    private String text(int id) {
        return ((EditText) view.findViewById(id)).getText().toString();
    }

    private void message(String message) {
        new AlertDialog.Builder(getActivity()).setTitle("お知らせ").setMessage(message).setPositiveButton("OK", null).show();
    }

    private SharedPreferences prefs() {
        return getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    }

    private void showUserId() {
        ((TextView) view.findViewById(R.id.userIdText)).setText(prefs().getString(getText(R.string.email).toString(), ""));
    }

    private void update(final String newEmail, final String newHashedPassword) {
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The old values come from preferences, so a device with no stored login sends empty
        // strings for them.
        params.add(new BasicNameValuePair("email", prefs().getString(getText(R.string.email).toString(), "")));
        params.add(new BasicNameValuePair("hashedPassword", prefs().getString(getText(R.string.hashedPassword).toString(), "")));
        params.add(new BasicNameValuePair("newEmail", newEmail));
        params.add(new BasicNameValuePair("newHashedPassword", newHashedPassword));
        final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/userUpdate.htm";
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    NetworkUtil nu = new NetworkUtil();
                    nu.doPostHttp(url, params);
                    return nu.getData();
                } catch (Exception e) {
                    // Any failure, including the exception NetworkUtil throws for a non-200
                    // status, becomes null and falls through to the generic message below.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The reply body must equal the literal exactly; the same word with a trailing
                // newline would count as a failure.
                if ("success".equals(result)) {
                    // commit writes synchronously, so showUserId right after it reads the new
                    // email.
                    prefs().edit().putString(getText(R.string.email).toString(), newEmail)
                            .putString(getText(R.string.hashedPassword).toString(), newHashedPassword).commit();
                    showUserId();
                    message("ユーザーIDとパスワードを変更しました");
                } else if ("mailaddress-error".equals(result)) {
                    message("そのユーザーIDはすでに使われています");
                } else {
                    message("変更できませんでした。再度お試しください。");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("マイページ");
    }
}
