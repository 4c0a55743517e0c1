package net.obdefen.util.network;

import java.io.Serializable;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * Holds the one cookie store that every request of the app shares, so that the session that
 * the login sets is sent with the family-tree calls.
 */
public class SerializableCookieStore implements Serializable {

    /**
     * Static, so it lasts as long as the process. The empty store after a restart is what makes
     * TopFragment log in again.
     */
    public static CookieStore cookieStore = new BasicCookieStore();

    public SerializableCookieStore() {
    }
}
