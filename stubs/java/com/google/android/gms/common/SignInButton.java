// Stand-in for Google Play services' SignInButton: a frame holding one "Sign in with Google" button whose tap
// counts as a tap on the frame; the size is only kept.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;

    private int size = SIZE_STANDARD;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText("Sign in with Google");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        addView(button);
    }

    public void setSize(int size) {
        this.size = size;
    }
}
