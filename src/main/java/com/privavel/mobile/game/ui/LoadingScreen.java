/*
 * Inflates the loading layout on top of the content view's existing children; hide() sets it GONE,
 * and this class has no way to show it again.
 */
package com.privavel.mobile.game.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.privavel.mobile.R;

/** Covers the game screen from the start until hide(). */
public class LoadingScreen {
    private final View mLayout;

    public LoadingScreen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        mLayout = activity.getLayoutInflater().inflate(R.layout.loadingscreen, content, false);
        content.addView(mLayout);
    }

    public void hide() {
        mLayout.setVisibility(View.GONE);
    }
}
