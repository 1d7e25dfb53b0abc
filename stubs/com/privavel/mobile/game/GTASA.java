package com.privavel.mobile.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.privavel.mobile.R;

/**
 * Stand-in for the game engine's own activity, which is not rebuilt here: it tries to load the
 * native libraries (logging when they are absent) and sets the game screen's layout.
 */
public class GTASA extends Activity {
    private static final String TAG = "GTASA";

    static {
        for (String library : new String[]{"GTASA", "samp"}) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "native library " + library + " absent: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_render_screen);
    }
}
