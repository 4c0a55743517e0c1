/*
 * Shows a splash layout for about one second, then starts TopActivity and finishes itself. While
 * the splash is visible it starts the Mobile Ads SDK and registers the listed test device IDs for
 * ad requests.
 */
package net.obdefen.myojiFamilyTree2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // The Handler is tied to the main thread's looper, so the runnable runs on the UI thread
        // after 1000 ms.
        new Handler().postDelayed(new splashHandler(), 1000);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        List<String> testDeviceIds = Arrays.asList( "B51E16706BC2A4CEC17B9566E584EF9A", "A1FF1F4D492EF4EA539E43442701BBD2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // This configuration applies to ad requests made after this call, including those from
        // later activities.
        MobileAds.setRequestConfiguration(configuration);
    }

    class splashHandler implements Runnable {
        public void run() {

            // メインアクティビティーを起動します
            Intent intent = new Intent(getApplication(), TopActivity.class);
            startActivity(intent);

            // Finishing removes the splash from the back stack, so Back from TopActivity does not
            // return here.
            SplashActivity.this.finish();
        }
    }
}
