package co.tortevo.gooutz.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user pinch to zoom (1x to 4x) and drag
 * the zoomed image, kept within the view.
 */
public class TouchImageView extends ImageView {

    /**
     * Called after every matrix change, whether from gestures, fitting or setZoom.
     */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp keeps zoom in step with the matrix. For example, zoom 3.5 times 1.5
                // gives 4, so the matrix scales by about 1.14.
                float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // Scales by the ratio around the gesture's focus point.
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = newZoom;
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    /** Zooms to the given factor of the fitted size (clamped to 1..4), centred. */
    public void setZoom(float zoom) {
        // Any pan is lost, since fitImage rebuilds the matrix from scratch.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view leaves touches unconsumed for its parent.
        if (!isEnabled()) {
            return false;
        }
        // The detector sees every event first, and panning is skipped while it is scaling.
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(x - lastX, y - lastY);
            applyMatrix();
        }
        // These update on every event, so each move pans by the distance since the previous event.
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    // Scales the image to fit the view times the zoom, centred. Also called from ImageView's
    // constructor, before this class's fields exist.
    private void fitImage() {
        Drawable d = getDrawable();
        // A zero width means no layout yet, and onSizeChanged refits once the size is known.
        if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        // Fit scale times zoom. For example, a 400 × 200 image in a 200 × 200 view gives min(0.5,
        // 1) = 0.5 at zoom 1.
        float scale = Math.min(getWidth() / dw, getHeight() / dh) * zoom;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        applyMatrix();
    }

    // Keeps the image centred where it is smaller than the view and its edges at the view's edges
    // otherwise, then shows it and tells the listener.
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            // Maps the image bounds into view coordinates to find how far they sit off.
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onMove();
        }
    }

    /**
     * The shift along one axis centres the image when it fits, and otherwise closes a gap at
     * either end. For example, start 10 and end 310 in size 200 give -10.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) return size / 2f - (start + end) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
