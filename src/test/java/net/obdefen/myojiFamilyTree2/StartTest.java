package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import net.obdefen.util.network.SerializableCookieStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void splashOpensTheTopScreenAfterOneSecond() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 900 ms is just short of the one-second delay, so nothing has started yet; 100 ms more
        // reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(TopActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theTopScreenWithoutAnAccountAsksForBasicInfo() {
        FragmentActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // Posted main-loop work runs here, before the fragment and page are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(top.getSupportFragmentManager().findFragmentByTag("UserRegistSelectFragment"));
        WebView page = top.findViewById(R.id.userRegistWebView);
        assertEquals("file:///android_asset/html/userRegistSelect.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theTopScreenLogsInAndOpensTheTutorialUntilASurnameIsSet() throws Exception {
        signUp("hanako@example.com", "");
        // With no cookies left, the wait below can end only when this start's login stores a
        // session cookie.
        SerializableCookieStore.cookieStore.clear();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        waitFor(() -> !SerializableCookieStore.cookieStore.getCookies().isEmpty());
        assertNotNull(top.getSupportFragmentManager().findFragmentByTag("TopFragment"));
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        // Once a surname is saved, a fresh top screen starts no tutorial.
        prefs().edit().putString("myoji", "佐藤").commit();
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(top).getNextStartedActivity());
    }
}
