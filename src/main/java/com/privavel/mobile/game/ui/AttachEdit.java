package com.privavel.mobile.game.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.privavel.mobile.R;

/** The object editor panel over the game. isShow is what the game asked for, whatever is seen. */
public class AttachEdit {
    public boolean isShow;
    private final View mLayout;

    public AttachEdit(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        mLayout = activity.getLayoutInflater().inflate(R.layout.attachedit, content, false);
        content.addView(mLayout);
    }

    public void show() {
        isShow = true;
        showWithoutReset();
    }

    public void hide() {
        isShow = false;
        hideWithoutReset();
    }

    public void showWithoutReset() {
        mLayout.setVisibility(View.VISIBLE);
    }

    public void hideWithoutReset() {
        mLayout.setVisibility(View.GONE);
    }
}
