package androidx.appcompat.app;

import android.app.Activity;

/** Stand-in for androidx.appcompat's AppCompatActivity, which reaches this build only as an AAR: a plain Activity. */
public class AppCompatActivity extends Activity {
}
