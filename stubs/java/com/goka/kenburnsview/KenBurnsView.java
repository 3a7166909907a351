// Replacement for the KenBurnsView library (not served by any registry), named as its callers name
// it: an ImageView showing the selected image of its list with a slow zoom and pan.
package com.goka.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.List;

public class KenBurnsView extends ImageView {
    private List<Integer> images;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the drawable resources to show and shows the first. */
    public void a(List<Integer> images) {
        this.images = images;
        a(0);
    }

    /**
     * Shows image position (modulo the list size), slowly zooming in and panning over ten seconds,
     * then holding. Each selection starts it anew; it does not repeat by itself, because an endless
     * animation would keep a paused Robolectric looper from ever going idle.
     */
    public void a(int position) {
        setImageResource(images.get(position % images.size()));
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        animation.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -0.05f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.05f));
        animation.setDuration(10000);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    /** Shows the image of the pager's current page; the pager's listener selects the later ones. */
    public void setPager(a_2 pager) {
        a(pager.getCurrentItem());
    }
}
