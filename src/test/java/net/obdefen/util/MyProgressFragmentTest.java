package net.obdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import net.obdefen.util.widget.MyProgressFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyProgressFragmentTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void showsOnlyAfterTheDelay() {
        MyProgressFragment progress = MyProgressFragment.newInstance("読み込み中");
        progress.show(activity.getFragmentManager(), "progress");
        // At 400 ms the delay has not passed, so the fragment is not added yet; by 500 ms it
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(activity.getFragmentManager().findFragmentByTag("progress"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(progress.getDialog().isShowing());
        assertEquals("読み込み中", ((TextView) progress.getDialog().findViewById(com.wang.avi.R.id.message)).getText().toString());

        // Dismissal after cancel is checked only after the main loop has run.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(progress.isAdded());
    }

    @Test
    public void aMessageSetBeforeTheDialogExistsShowsWithIt() {
        MyProgressFragment progress = MyProgressFragment.newInstance("読み込み中");
        progress.show(activity.getFragmentManager(), "progress");
        // A message set before the dialog is built must still be the one it shows.
        progress.setMessage("保存中");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("保存中", ((TextView) progress.getDialog().findViewById(com.wang.avi.R.id.message)).getText().toString());
    }

    @Test
    public void cancelBeforeTheDelayNeverShows() {
        MyProgressFragment progress = MyProgressFragment.newInstance("読み込み中");
        progress.show(activity.getFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Cancelling at 200 ms, inside the delay, leaves no dialog even two seconds on.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.getFragmentManager().findFragmentByTag("progress"));
        assertNull(progress.getDialog());
    }
}
