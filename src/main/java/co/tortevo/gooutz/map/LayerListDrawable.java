/*
 * Wraps a list of drawables and passes every bounds, alpha and colour-filter change on to each of
 * them, so the stack behaves as one drawable.
 */
package co.tortevo.gooutz.map;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws its drawables in list order, one over the other, all within this drawable's bounds.
 */
public class LayerListDrawable extends Drawable {

    /**
     * The list is kept as passed, not copied, so later changes its owner makes to it show up in
     * the next draw.
     */
    private final List<Drawable> layers;

    public LayerListDrawable(List<Drawable> layers) {
        this.layers = layers;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        for (Drawable layer : layers) {
            layer.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (Drawable layer : layers) {
            layer.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable layer : layers) {
            layer.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable layer : layers) {
            layer.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the layers are, so nothing treats the stack as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
