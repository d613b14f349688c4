/*
 * An ImageView that builds its own image matrix whenever its frame is set: a drawable narrower
 * than the frame is scaled up to fill the width, then centered horizontally and pinned to the top
 * or bottom edge. The edge comes from the matrixType attribute, read once in the constructor.
 */
package com.cyvoria.eReader.view.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvoria.eReader.R;

public class ImageScaleView extends ImageView {

    private MatrixCropType mMatrixType = MatrixCropType.TOP_CENTER;

    public ImageScaleView(final Context context) {
        this(context, null);
    }

    public ImageScaleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageScaleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageScaleView,0, 0);
            try {
                // An unset attribute reads as 0 and unknown values fall back in fromValue, so both
                // give TOP_CENTER.
                mMatrixType = MatrixCropType.fromValue(array.getInteger(R.styleable.ImageScaleView_matrixType,0));
            } finally {
                array.recycle();
            }
        }
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // First we fill the frame
        if (getDrawable() != null) {
            float frameWidth = (float) (r - l);
            float frameHeight = (float) (b - t);

            float intrinsicWidth = getDrawable().getIntrinsicWidth();
            float intrinsicHeight = getDrawable().getIntrinsicHeight();

            float factor;
            // If the frame is bigger than the drawable, we zoom
            if (frameWidth > intrinsicWidth) {
                // Example: a 400x300 frame and a 200x100 drawable give factor 2, so the image
                // becomes 400x200.
                factor = frameWidth / intrinsicWidth;
            } else {
                factor = 1.0f;
            }

            float legacyWidth = factor * intrinsicWidth;
            float legacyHeight = factor * intrinsicHeight;

            Matrix matrix = getImageMatrix();
            // Scaling about the origin keeps the top-left corner fixed, so only the size
            // difference needs translating.
            matrix.setScale(factor, factor, 0, 0);

            // Now we translate
            switch (mMatrixType) {
                case TOP_CENTER:
                    // A drawable wider than the frame gets a negative offset, which crops both
                    // sides equally.
                    matrix.postTranslate((frameWidth - legacyWidth) / 2.0f, 0.0f);
                    break;
                case BOTTOM_CENTER:
                    // In the example, the 400x200 image moves down by 100 so its bottom meets the
                    // frame's bottom.
                    matrix.postTranslate((frameWidth - legacyWidth) / 2.0f, frameHeight - legacyHeight);
                    break;
            }

            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }

    private enum MatrixCropType {
        TOP_CENTER(0), BOTTOM_CENTER(1);

        private int mValue;

        MatrixCropType(final int value) {
            mValue = value;
        }

        public static MatrixCropType fromValue(final int value) {
            for (final MatrixCropType matrixType : MatrixCropType.values()) {
                if (matrixType.mValue == value) {
                    return matrixType;
                }
            }
            return MatrixCropType.TOP_CENTER;
        }
    }
}
