/*
 * A progress dialog that appears only if the work runs long and then stays up for a short minimum.
 * show() records the start time and posts a check that shows the dialog after DELAY_MILLISECOND
 * unless cancel() has stamped a stop time first. cancel() dismisses only a dialog that has started
 * showing, at once or after SHOW_MIN_MILLISECOND. Both create a Handler on the calling thread, so
 * that thread needs a Looper.
 */
package net.obdefen.util.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import net.obdefen.myojiFamilyTree2.R;

public class MyProgressFragment extends DialogFragment {

    private static final int DELAY_MILLISECOND = 450;
    private static final int SHOW_MIN_MILLISECOND = 300;

    private AVLoadingIndicatorView avi;
    private TextView mProgressMessage;

    private String mMessage;

    /**
     * mStopMillisecond stays Long.MAX_VALUE until cancel() replaces it with the cancel time, and
     * the delayed check in show() reads it. mStartedShowing tells cancel() whether that delayed
     * show has run.
     */
    private long mStartMillisecond;
    private long mStopMillisecond;
    private boolean mStartedShowing;

    public static MyProgressFragment newInstance(String message) {
        MyProgressFragment f = new MyProgressFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMessage = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.my_progress_dialog, null);
        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // avi is set only here, so a non-null avi later tells cancel() that onStart has run.
        avi = (AVLoadingIndicatorView)getDialog().findViewById(R.id.avi);
        mProgressMessage = (TextView) getDialog().findViewById(com.wang.avi.R.id.message);
        mProgressMessage.setText(mMessage);
    }

    @Override
    public void show(final FragmentManager manager, final String tag){
        // Init
        mStartMillisecond = System.currentTimeMillis();
        mStartedShowing = false;
        mStopMillisecond = Long.MAX_VALUE;

        // Postpone
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes only if cancel() has not run yet, because a cancel stores an earlier time
                // that fails this test. That earlier cancel saw mStartedShowing false and did
                // nothing, so skipping here is the whole cancellation.
                if (mStopMillisecond > System.currentTimeMillis()) {
                    showDialogAfterDelay(manager, tag);
                }
            }
        }, DELAY_MILLISECOND);
    }

    private void showDialogAfterDelay(FragmentManager manager, String tag){
        // Set before showing so that any cancel() from here on dismisses the dialog.
        mStartedShowing = true;

        try {
            super.show(manager, tag);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // If super.show throws, for example IllegalStateException after the activity saved its
            // state, the fragment is added with commitAllowingStateLoss instead.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    public void cancel(){
        // Stop
        mStopMillisecond = System.currentTimeMillis();
        // avi is null here when the dialog was requested but onStart has not run yet.
        if (mStartedShowing) {
            if (avi != null) {
                cancelWhenShowing();
            }
            else {
                cancelWhenNotShowing();
            }
        }
    }

    private void cancelWhenShowing() {
        // The dialog appears about 450 ms after show(), so a stop before start + 750 ms means it
        // has been up for less than 300 ms. It then waits a further full 300 ms, not the
        // remainder. E.g. show at 0 and cancel at 600 dismisses near 900, while cancel at 1000
        // dismisses at once.
        try {
            // Execute here if started showing
            if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
                // Wait to show minium milliseconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // Hide Progress Dialog
                            dismissAllowingStateLoss();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                }, SHOW_MIN_MILLISECOND);
            } else {
                // Hide Progress Dialog
                dismissAllowingStateLoss();
            }
        }
        catch(Exception ex){
            // Ignore
        }
    }

    private void cancelWhenNotShowing(){
        try {
            // Wait to show minium milliseconds anyway
            Handler handler = new Handler();
            // The wait is always SHOW_MIN_MILLISECOND, since the elapsed display time is unknown
            // before onStart.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Hide Progress Dialog
                        dismissAllowingStateLoss();
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }, SHOW_MIN_MILLISECOND);
        }
        catch(Exception ex){
            // Ignore
        }
    }


    /**
     * If called before onStart, the message is only kept (also in the arguments, which
     * onCreateDialog reads), and onStart shows it.
     */
    public void setMessage(String message){
        getArguments().putString("message", message);
        mMessage = message;
        if(mProgressMessage == null && getDialog() != null) {
            mProgressMessage = (TextView) getDialog().findViewById(com.wang.avi.R.id.message);
        }
        if(mProgressMessage != null) {
            mProgressMessage.setText(message);
        }
    }
}
