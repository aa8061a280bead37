package com.miveria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import com.miveria.utilities.StringHelper;

/**
 * Draws a filled circle with centered text, such as initials. Measurement always forces a square,
 * so the circle and the text region share one side length.
 */
public class AvatarView extends View {
    private static final float TEXT_SIZE_SCALING = 0.5f;
    private static final float TEXT_SIZE_FITTING_THRESHOLD = 1.0f;

    private Paint _textPaint;

    private Paint _fillPaint;
    private int _fillColor;

    private String _text;

    public AvatarView(Context context) {
        super(context);
        setupAvatarView();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAvatarView();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        setupAvatarView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super (context, attrs, defStyleAttr, defStyleRes);
        setupAvatarView();
    }

    private void setupAvatarView() {
        _textPaint = new Paint();
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setStyle(Paint.Style.FILL);

        _fillPaint = new Paint();
        _fillPaint.setStyle(Paint.Style.FILL);
        // The fill color is assigned directly and then pushed to the paints, because setFillColor
        // would skip the update when the value is unchanged.
        _fillColor = Color.LTGRAY;
        notifyFillColorChanged();

        // Placeholder text until setText is called. Its size is fitted only once the view has a
        // measured size.
        _text = "??";
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Text size depends on the measured dimensions, so it is refitted whenever the size
        // changes. Before the first measure, the fit works with a zero region.
        notifyTextPropertiesChange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode, heightMode;
        int widthSize, heightSize;

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenSize;

        // Determine maximum size, taking care to not allow the allotted dimension to be 0.
        // If the parent view specifies a hard constraint, then choose that. Otherwise, choose the minimum.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            // parent specifies exact dimension 0 < x
            chosenSize = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            // parent specifies exact dimension 0 < y
            chosenSize = heightSize;
        } else {
            // parent does not specify an exact dimension.
            // They could have specified a limit (AT_MOST) in which case we should not exceed that.
            // Or the parent specifies no limit (UNSPECIFIED), in which case we are free to choose our own.
            // Set the square's dimesions to the minimum between the width and height.

            chosenSize = (widthSize < heightSize) ? widthSize : heightSize;
        }

        // All dimensions the same (MUST be the same). setMeasuredDimension takes plain pixel
        // counts: a spec's mode bits would read as measured state.
        setMeasuredDimension(chosenSize, chosenSize);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The view's height is used for both axes, which relies on the square measurement from
        // onMeasure.
        float h = getHeight();

        RectF fillRect = new RectF(0.0f, 0.0f, h, h);
        canvas.drawOval(fillRect, _fillPaint);

        // Draw text
        if (null != _text) {
            float textRegionWidth = h;
            float textRegionHeight = h;

            // Text should be vertically centered within the circle
            // Text starting position is hinged by its baseline
            // Textx position is centered horizontally
            float x = textRegionWidth / 2.0f;
            // The baseline starts at the vertical center and is then shifted by the font metrics
            // below.
            float y = textRegionHeight / 2.0f;

            // Shifts the y value by - Ascent and + Descent (which are negative values) and then halves it.
            // The resulting value is added to the vertical center of the region.
            // This yields an adjustment such that the text is visually aligned toward the vertical center
            // despite having asymmetric ascent and descent values.
            // There will be some rounding errors which will result in a few off-pixel adjustments.
            // However, since it should be applied to all characters regardless of individual glyph dimensions,
            // the error should be consistent such that all characters line up and look their best.

                float halfAdjustment = -(_textPaint.descent() + _textPaint.ascent()) / 2.0f;
            // ascent is negative and descent is positive. For example, with ascent -30 and descent
            // 8, the adjustment is 11, so the baseline moves 11 px down.
            y += halfAdjustment;

            canvas.drawText(_text,x,y, _textPaint);
        }
    }

    /**
     * Bisection search for the largest text size whose bounds fit inside the region. The upper
     * bound starts at half of the larger side, for example 50 for a 100x80 region.
     */
    private static float computeMaximumTextSize(String text, Rect region) {
        Paint textPaint;
        textPaint = new Paint();

        // Use search mode to iteratively compute roughly the largest size

        float min = 0.0f;
        float max = Math.max(region.width()*TEXT_SIZE_SCALING, region.height()*TEXT_SIZE_SCALING);
        float medium = 0.0f;

        // Stops once the interval is 1 px or narrower. For a 100 px start that takes about seven
        // halvings.
        while ((max - min) > TEXT_SIZE_FITTING_THRESHOLD) {
            medium = (min + max) / 2.0f;

            textPaint.setTextSize(medium);

            Rect textBounds;
            textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            int widthDifference = textBounds.width() - region.width();
            int heightDifference = textBounds.height() - region.height();

            float metricDifference = Math.max((float) widthDifference, (float) heightDifference);

            // If either dimension overflows, the size is too large. Otherwise it fits and becomes
            // the new lower bound.
            if (metricDifference > 0.0f) {
                max = medium;
            } else {
                min = medium;
            }
        }

        // Returns the largest size found to fit. If the region is 2 px or smaller, the loop never
        // runs and the result is 0.
        return min;
    }

    private void notifyTextPropertiesChange() {
        // Nothing to fit when there is no text
        if (null == _text) {
            return;
        }

        // Uses the measured size, so a call made before measurement gets 0.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Rect region = new Rect(0,0,width, height);

        float maximum = computeMaximumTextSize(_text, region);
        _textPaint.setTextSize(maximum);
    }

    private void notifyFillColorChanged() {
        _fillPaint.setColor(_fillColor);

        int textColor;
        // Dark fills get white text. Light fills get a translucent black, where the top byte DE is
        // alpha.
        textColor = ColorHelper.isColorDark(_fillColor) ? Color.WHITE : 0xDE000000;
        _textPaint.setColor(textColor);
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        // Equal text does nothing, so no refit or redraw happens. Null text is stored, and onDraw
        // then draws only the circle.
        if (!StringHelper.isEqual(_text, text)) {
            _text = text;
            notifyTextPropertiesChange();
            invalidate();
        }
    }

    public int getFillColor() {
        return _fillColor;
    }

    public void setFillColor(@ColorInt int fillColor) {
        // An unchanged color skips both the recoloring and the redraw.
        if (_fillColor != fillColor) {
            _fillColor = fillColor;
            notifyFillColorChanged();
            invalidate();
        }
    }
}
