package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server on the app's own address (serverUrl), a fresh
 * cookie store, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8089);
        SerializableCookieStore.cookieStore.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and real background threads until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Activity.MODE_PRIVATE);
    }

    /**
     * Registers an account on the server as the app does (password DEFAULT_PASSWORD), keeps its
     * session cookie and stores it in the app's preferences with the surname given.
     */
    protected static void signUp(String email, String myoji) throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("nickname", "テスト"));
        NetworkUtil nu = new NetworkUtil();
        nu.doGetHttp("http://127.0.0.1:8089/mapp/userRegist.htm?", params);
        prefs().edit().putString("email", email)
                .putString("hashedPassword", StringUtil.encryptionPassword("DEFAULT_PASSWORD"))
                .putString("myoji", myoji).commit();
    }
}
