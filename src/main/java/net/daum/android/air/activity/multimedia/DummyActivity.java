/*
 * Launches the Intent it receives in EXTRA_INTENT for a result and passes the returned result code
 * and data back to its own caller.
 */
package net.daum.android.air.activity.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent paramIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        startActivityForResult(paramIntent, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Handler h = new Handler();
        // The result is posted to the main thread 100 ms later, and then the activity finishes.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode, intent);
                finish();
            }
        }, 100);
    }
}
