/*
 * TextView that spreads a single line of text across its full inner width by drawing each
 * character itself, with equal extra gaps between them. Text shorter than two characters, or too
 * wide to fit, is drawn by the normal TextView path.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 單行標籤文字 (例如「作者」「出版社」) 左右對齊，字平均分散在整個寬度。
 */
public class JustifyTextView extends AppCompatTextView {

    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        if (text.length() < 2) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // The paint is prepared here because the characters are drawn directly with drawText, not
        // through TextView's own drawing.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float textWidth = paint.measureText(text);
        if (textWidth >= width) {
            super.onDraw(canvas);
            return;
        }
        // The leftover width is split over the gaps between characters. For example, width 200 and
        // text width 140 over 4 characters give 60 / 3 = 20 px extra after each of the first
        // three.
        float gap = (width - textWidth) / (text.length() - 1);
        // Centres the font's ascent-to-descent box in the padded height; ascent is negative, so
        // subtracting it moves down to the baseline.
        float baseline = getPaddingTop() - paint.getFontMetrics().ascent
                + (getHeight() - getPaddingTop() - getPaddingBottom() - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent)) / 2;
        float x = getPaddingLeft();
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            canvas.drawText(ch, x, baseline, paint);
            x += paint.measureText(ch) + gap;
        }
    }
}
