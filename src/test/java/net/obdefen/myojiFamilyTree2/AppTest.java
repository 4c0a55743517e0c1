package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.squareup.picasso.PicassoProvider;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;
import net.obdefen.util.string.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
    /**
     * A new instance per test restarts the ids at 1000.
     */
    private int nextPersonId = 1000;

    @Before
    public void startServer() throws Exception {
        // The port must match the address in signUp and the app's serverUrl.
        server = StubServer.start(8089);
        // The cookie store is static and outlives a test, so an old session would leak into the
        // next one.
        SerializableCookieStore.cookieStore.clear();
        // The platform starts the manifest's providers with the app; Robolectric only on demand.
        Robolectric.setupContentProvider(PicassoProvider.class);
        fresh();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Resetting after the test too keeps billing approval and the database from reaching other
        // test classes.
        fresh();
    }

    /** Unpaid billing, and a history database of this test's own (it is a process-wide singleton). */
    private static void fresh() throws Exception {
        BillingClient.approvePurchasesForTest(false);
        // Setting the singleton field to null makes the next use build a new database. This breaks
        // if the field is renamed.
        Field instance = SqliteUserData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper and real background threads until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one true at the last moment still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives the real background threads time between idles.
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
     * Registers an account on the server with its default password DEFAULT_PASSWORD, keeps its
     * session cookie and stores it in the app's preferences with the surname given.
     */
    protected static void signUp(String email, String myoji) throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("nickname", "テスト"));
        NetworkUtil nu = new NetworkUtil();
        nu.doGetHttp("http://127.0.0.1:8089/mapp/userRegist.htm?", params);
        // commit() writes before returning, so the app reads the values at once.
        prefs().edit().putString("email", email)
                .putString("hashedPassword", StringUtil.encryptionPassword("DEFAULT_PASSWORD"))
                .putString("myoji", myoji).commit();
    }

    /** The server's user id of an account. */
    protected int userId(String email) {
        // getAsInt throws when no account has the email.
        return server.users.values().stream().filter(u -> u.get("email").equals(email))
                .mapToInt(u -> Integer.parseInt(u.get("userId"))).findFirst().getAsInt();
    }

    /** Stores a person of a user's tree on the server: every key as the server keeps it, then the ones given. */
    protected String storePerson(int userId, String... keyValues) {
        String id = Integer.toString(nextPersonId++);
        Map<String, String> person = new HashMap<>();
        // Keys not given stay empty strings, as the server keeps them.
        for (String key : new String[]{"oldMyojiKanji", "image1", "image3", "deathYear", "deathMonth", "deathDay", "relationship",
                "birthAddress", "fatherId", "motherId", "realFatherId", "realMotherId", "job", "comments"}) {
            person.put(key, "");
        }
        person.putAll(Map.of("personId", id, "createdUserId", Integer.toString(userId), "myojiKanji", "佐藤", "namae", "太郎",
                "sex", "0", "birthYear", "1", "birthMonth", "0", "birthDay", "0", "birthCountry", "JP", "birthPrefecture", "0"));
        // Map.of takes at most ten pairs, so the defaults come in two maps.
        person.putAll(Map.of("adoptedFlg", "0", "privateFlg", "0", "officialFlg", "0"));
        // keyValues alternates key and value and overrides the defaults. An odd count throws at
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            person.put(keyValues[i], keyValues[i + 1]);
        }
        server.persons.put(Integer.parseInt(id), person);
        return id;
    }

    protected void storeSpouses(int userId, String husbandId, String wifeId) {
        // Copied into a HashMap because Map.of is immutable.
        server.spouses.add(new HashMap<>(Map.of("husbandId", husbandId, "wifeId", wifeId, "createdUserId", Integer.toString(userId))));
    }
}
