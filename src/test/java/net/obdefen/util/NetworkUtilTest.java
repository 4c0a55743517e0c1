package net.obdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.network.SerializableCookieStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import stubserver.StubServer;

public class NetworkUtilTest {

    private StubServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port; the base address uses the one given.
        server = StubServer.start(0);
        base = "http://127.0.0.1:" + server.port();
        // The cookie store is static, so each test starts without a session.
        SerializableCookieStore.cookieStore.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static ArrayList<NameValuePair> params(String... kv) {
        ArrayList<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        return list;
    }

    @Test
    public void keepsTheSessionCookieForLaterCalls() throws Exception {
        NetworkUtil nu = new NetworkUtil();
        nu.doGetHttp(base + "/mapp/userRegist.htm?", params("email", "taro@example.com", "nickname", "太郎"));
        assertEquals("success", nu.getData());
        assertEquals(1, SerializableCookieStore.cookieStore.getCookies().size());

        // The timeline takes its user from the session alone.
        nu = new NetworkUtil();
        // A new NetworkUtil still has the session, as cookies live in the static store.
        nu.doGetHttp(base + "/familyTree/timelineJSON.htm?", params());
        assertEquals("[]", nu.getData());

        SerializableCookieStore.cookieStore.clear();
        nu.doGetHttp(base + "/familyTree/timelineJSON.htm?", params());
        // The reply is the failure message, so a broken check shows what came back.
        assertTrue(nu.getData(), nu.getData().contains("fail"));
    }

    @Test(expected = Exception.class)
    public void throwsOnAnErrorStatus() throws Exception {
        new NetworkUtil().doGetHttp(base + "/familyTree/uploadImages/none.png?", params());
    }
}
