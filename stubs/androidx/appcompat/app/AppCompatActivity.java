/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no reachable registry serves:
 * a plain Activity, nothing more.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * AppCompat's class extends FragmentActivity; this stub skips that layer.
 */
public class AppCompatActivity extends Activity {
}
