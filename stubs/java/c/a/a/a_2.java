// Replacement for the TextDrawable library (not served by any registry), named as its callers name
// it: a round shape of the given colour with a text (a letter) painted in its centre. a() gives the
// builder d_2: b() begins and c() ends the text settings; a(text, colour) builds the round drawable.
package c.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class a_2 extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private a_2(d_2 builder, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        this.text = builder.upperCase ? text.toUpperCase() : text;
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static d_2 a() {
        return new d_2();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        canvas.drawText(text, bounds.centerX(), bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static class d_2 {
        private int textColor;
        private Typeface font;
        private int fontSize;
        private boolean bold;
        private boolean upperCase;

        /** Begins the text settings. */
        public d_2 b() {
            return this;
        }

        /** Text colour. */
        public d_2 b(int color) {
            textColor = color;
            return this;
        }

        public d_2 a(Typeface font) {
            this.font = font;
            return this;
        }

        /** Font size in pixels. */
        public d_2 a(int size) {
            fontSize = size;
            return this;
        }

        /** Bold text. */
        public d_2 d() {
            bold = true;
            return this;
        }

        /** Upper-case text. */
        public d_2 a() {
            upperCase = true;
            return this;
        }

        /** Ends the text settings. */
        public d_2 c() {
            return this;
        }

        /** A round drawable of the given colour showing text. */
        public a_2 a(String text, int color) {
            return new a_2(this, text, color);
        }
    }
}
