package com.miveria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View for showing circular pulse-wave animations in four available modes (modes themselves are recognized by custom
 * colors assigned to them). At the given moment, current mode is set by numerical flag.
 */
public class PulseWaveView extends View {

    /* Contants: Modes */

    public static final int
        MODE_DEFAULT = 0;

    public static final int
        MODE_SUCCESS = 1;

    public static final int
        MODE_WARNING = 2;

    public static final int
        MODE_ERROR = 3;

    /**
     * Must equal the length of MODE_TO_COLOR, because it sizes the per-mode image array.
     */
    public static final int
        MODE_COUNT = 4;

    /* Constants: Colors */

    private static final int
        MODE_DEFAULT_COLOR = 0xFF91C4FF;

    private static final int
        MODE_SUCCESS_COLOR = 0xFF7ED321;

    private static final int
        MODE_WARNING_COLOR = 0xFFF5A623;

    private static final int
        MODE_ERROR_COLOR = 0xFFD0021B;

    /**
     * Indexed by mode value, so the order must match MODE_DEFAULT through MODE_ERROR.
     */
    private static final int[]
        MODE_TO_COLOR = { MODE_DEFAULT_COLOR, MODE_SUCCESS_COLOR, MODE_WARNING_COLOR, MODE_ERROR_COLOR };

    /* Constants: Animation */

    private static final int
        FRAMES_PER_SECOND = 60;

    /**
     * Fraction of the outer radius used as the inner circle. Pulses stay hidden until they pass
     * this fraction.
     */
    private static final float
        INNER_CIRCLE_LIFETIME = 0.4f;

    private static final int
        PULSE_LIFETIME_SECONDS = 4;

    private static final int
        PULSE_COUNT = 9;

    /**
     * Frame spacing between consecutive pulses. With nine pulses the offsets are 0, 26, ..., 208
     * frames, all within one 240-frame cycle.
     */
    private static final float
        FRAMES_PER_PULSE = 26.0f;

    /**
     * 4 * 60 = 240 frames per full pulse cycle.
     */
    private static final int
        PULSE_MAX_FRAMES = PULSE_LIFETIME_SECONDS * FRAMES_PER_SECOND;

    /* Members */

    // Stores currently used mode
    private int _mode;
    // Stores amount of animation frames drawn since the time of view's allocation
    private long _animationFrame;
    // Stores list of controlled pulse waves
    private List<Pulse> _pulseList;
    // Stores outline of inner circle which has to be recolored with mode color
    private Paint _innerRadiusStroke;
    // Stores bounds of view
    private RectF _bounds;
    // Stores screen density scale factor
    private float _screenDensity;
    // Stores array of drawables mapped by mode
    private VectorGraphic[] _modeImageList;
    // Stores handler of animation runnable
    private Handler _animationHandler;

    /**
     * Reposts itself after every invalidate, so frames keep coming until the view leaves its
     * window.
     */
    private Runnable _animationRunnable;

    /* Construction */

    public PulseWaveView(Context context) {
        super(context);

        init();
    }

    public PulseWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PulseWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PulseWaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /* Methods: Common */

    private void init() {
        _mode = MODE_DEFAULT;
        _animationFrame = 0;

        // Obtain density
        _screenDensity = getResources().getDisplayMetrics().density;

        // Initialize paint to use
        _innerRadiusStroke = new Paint();
        _innerRadiusStroke.setAntiAlias(true);
        // Uses the same width rule as the pulses at progress 0.4: 7dp * 0.6 = 4.2dp. The circle
        // therefore matches a pulse's width at the moment the pulse appears.
        _innerRadiusStroke.setStrokeWidth(getStrokeWidth(INNER_CIRCLE_LIFETIME));
        _innerRadiusStroke.setStyle(Paint.Style.STROKE);

        // Populate pulse list
        _pulseList = new ArrayList<>();

        for (int i = 0; i < PULSE_COUNT; ++i) {

            // Staggered start offsets keep the rings spread out rather than drawn on top of each
            // other.
            _pulseList.add(new Pulse(this, i * FRAMES_PER_PULSE));
        }

        _modeImageList = new VectorGraphic[MODE_COUNT];

        // Create animation loop on a new handler
        _animationHandler = new Handler();
        _animationRunnable = new Runnable() {

            @Override
            public void run() {

                invalidate();

                // Integer division gives a 16 ms delay, so the rate is slightly above 60 posts per
                // second.
                _animationHandler.postDelayed(this, 1000 / FRAMES_PER_SECOND);
            }
        };

        // Launch animation
        _animationRunnable.run();
    }

    /* Methods: Scale */

    private float scale(float value) {

        return value * _screenDensity;
    }

    /* Methods: Mode */

    public int getMode() {
        return _mode;
    }

    /**
     * Builds one tinted copy of the resource per mode, so a mode switch only changes the array
     * index.
     */
    public void setImageResource(int resourceID) {
        // Allocate drawables for each mode (if applicable)
        for (int i = 0; i < MODE_COUNT; ++i) {

            // Deallocate drawable (prevent memory leaks)
            if (_modeImageList[i] != null) {

                _modeImageList[i].recycle();
                _modeImageList[i] = null;
            }

            // Allocate drawable for tinted image
            _modeImageList[i] = new VectorGraphic(getContext(), resourceID, MODE_TO_COLOR[i]);
        }
    }

    public void setMode(int mode) {

        if (_mode != mode) {

            _mode = mode;
        }
    }

    /* Methods: Animation */

    private float getStrokeWidth(float progress) {

        // Width shrinks linearly from 7dp at progress 0 to 0 at progress 1. At density 2 and
        // progress 0.5 it is 7px.
        return scale(7.0f) * (1.0f - progress);
    }

    /**
     * Draws the pulses, the mode image and the inner circle on every animation frame.
     */
    @Override
    public void draw(Canvas canvas) {
         // Animation speed depends on how often draw runs, because each call advances the frame
         // counter by one.
         super.draw(canvas);

        // Obtain current mode color
        int color = MODE_TO_COLOR[_mode];

        float x = _bounds.centerX();
        float y = _bounds.centerY();
        // Half the shorter side, so the largest ring fits the view in both dimensions.
        float radius = Math.min(_bounds.width(), _bounds.height()) / 2.0f;

        // Calculate inner radius
        float innerRadius = radius * INNER_CIRCLE_LIFETIME;

        // Draw each pulse
        for (Pulse pulse: _pulseList) {

            // All pulses share the view's frame counter and differ only by their offset.
            pulse.setFrame(_animationFrame);
            pulse.draw(canvas, x, y, radius, color);
        }

        // Draw inner circle
        _innerRadiusStroke.setColor(color);

        // Obtain current designated image
        VectorGraphic image = _modeImageList[_mode];

        // Draw image if applicable
        if (image != null) {

            // Square of side 2 * innerRadius centered on (x, y), equivalent to (x - r, y - r, x +
            // r, y + r).
            image.draw(
                canvas,
                new RectF(x - innerRadius, y - innerRadius, (x - innerRadius) + 2.0f * innerRadius, 2.0f * innerRadius + (y - innerRadius)));
        }

        // Drawn after the image, so the outline sits on top of it.
        canvas.drawCircle(x, y, innerRadius, _innerRadiusStroke);

        // Increase frame to perform animation
        _animationFrame += 1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _animationHandler.removeCallbacks(_animationRunnable);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        _bounds = new RectF(0, 0, width, height);
    }

    /* Inner Classes: Pulse */

    private class Pulse {

        // Reference to owner
        private PulseWaveView _owner;
        // Current animation frame
        private long _frame;
        // Stores frame offset for multiple pulse drawing
        private float _timeOffset;
        // Stores wave paint
        private Paint _strokePaint;

        public Pulse(PulseWaveView owner, float timeOffset) {

            _owner = owner;

            _frame = 0;

            _timeOffset = timeOffset;

            _strokePaint = new Paint();
            _strokePaint.setAntiAlias(true);
            _strokePaint.setStyle(Paint.Style.STROKE);
        }

        public long getFrame() {
            return _frame;
        }

        public void setFrame(long frame) {
            _frame = frame;
        }

        public void draw(Canvas canvas, float x, float y, float radius, int color) {
            // Phase within the 240-frame cycle. For example, frame 250 with offset 26 gives 276 %
            // 240 = 36.
            float time = (_frame + _timeOffset) % PULSE_MAX_FRAMES;
            // Ranges from 0 up to just below 1, and is used as both the radius fraction and the
            // stroke fade.
            float progress = time / PULSE_MAX_FRAMES;

            // Frames at progress up to 0.4 draw nothing, about 96 of every 240. Each ring
            // therefore emerges from the inner circle's edge.
            if (progress > INNER_CIRCLE_LIFETIME) {

                _strokePaint.setStrokeWidth(_owner.getStrokeWidth(progress));
                _strokePaint.setColor(color);

                canvas.drawCircle(x, y, radius * progress, _strokePaint);
            }
        }
    }
}
