/*
 * Draws a filled shape with a string centred on it. The shape is a rectangle by default, or an
 * oval after round(), and the string uses a second, anti-aliased paint. Builder collects size,
 * font size, text colour and shape, and build(text, color) hands them to the private constructor,
 * which also sets the fill colour. A width, height or font size left at -1 is worked out from the
 * bounds the drawable has at draw time. colorFor maps any key onto a fixed palette, independent of
 * the builder.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A solid shape with a short text centred on it: the initials avatar of a contact and the unread
 * count badge (see IconFactory). Made through builder().
 */
public class LetterAvatarDrawable extends ShapeDrawable {

    /**
     * colorFor indexes this array by position, so adding, removing or reordering entries changes
     * the colour that an existing key maps to.
     */
    private static final int[] MATERIAL_COLORS = {
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff4fc3f7,
            0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65, 0xffd4e157, 0xffffd54f,
            0xffffb74d, 0xffa1887f, 0xff90a4ae
    };

    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private LetterAvatarDrawable(Builder builder) {
        super(builder.shape);
        text = builder.text;
        width = builder.width;
        height = builder.height;
        fontSize = builder.fontSize;
        // The fill uses ShapeDrawable's own paint and the text has a separate one, which is why
        // setAlpha and setColorFilter below must update both.
        getPaint().setColor(builder.color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        // With centre alignment, the x given to drawText is the middle of the text, and draw
        // passes w / 2 for it.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A colour of the material palette picked by the key's hash, so the same name always gets the
     * same colour.
     */
    public static int colorFor(Object key) {
        // The remainder is taken before abs, so a negative hash still gives an index in 0..16. For
        // example, a hash of -20 gives -20 % 17 = -3, which becomes index 3.
        return MATERIAL_COLORS[Math.abs(key.hashCode() % MATERIAL_COLORS.length)];
    }

    @Override
    public void draw(Canvas canvas) {
        // The shape is painted first, so the text lands on top of it.
        super.draw(canvas);
        Rect r = getBounds();
        int count = canvas.save();
        // After the translate, text coordinates are relative to the bounds' top-left corner. save
        // and restoreToCount undo the translate, so later drawing on the same canvas is not
        // shifted.
        canvas.translate(r.left, r.top);
        int w = width < 0 ? r.width() : width;
        int h = height < 0 ? r.height() : height;
        // A negative font size means half the shorter side. For example, 96 by 80 bounds give 40
        // px text.
        textPaint.setTextSize(fontSize < 0 ? Math.min(w, h) / 2 : fontSize);
        // ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down until the glyphs' middle sits on h / 2. For example, ascent -37 and descent 10 put
        // the baseline 13.5 px below the centre.
        canvas.drawText(text, w / 2, h / 2 - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // The text, and the corners left bare by an oval, leave pixels uncovered, so the drawable
        // is always reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns -1 when the builder set no width, which tells the layout that there is no
        // intrinsic size and the given bounds apply.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private String text = "";
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;
        private Shape shape = new RectShape();

        /**
         * beginConfig and endConfig change nothing and return the same builder; they only group
         * settings within a call chain.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder round() {
            shape = new OvalShape();
            return this;
        }

        /**
         * Text and colour are written onto this builder, so a builder reused for a second drawable
         * keeps the first one's other settings.
         */
        public LetterAvatarDrawable build(String text, int color) {
            this.text = text;
            this.color = color;
            return new LetterAvatarDrawable(this);
        }
    }
}
