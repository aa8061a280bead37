package com.miveria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.miveria.R;
import com.miveria.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A UI element used for entering numbers and characters to be dialed through the application.
 * The element is a view group that lays out the keys in a grid of 6 rows and 3 columns.
 * This element handles the playing of key sounds based on {@link android.provider.Settings.System#DTMF_TONE_WHEN_DIALING}.
 */

public class Keypad extends ViewGroup {
    // Handles the tone generation for the specific keypad button used

    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;

    /**
     * The volume is on ToneGenerator's 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    /**
     * A press plays for at most 2 s. Release or cancel stops it sooner.
     */
    private static final int TONE_LENGTH_MS = 2000;
    private static final int TONE_LENGTH_INFINITE = -1;

    private AppCompatImageButton _deleteButton;

    private boolean _muteKeySounds;
    private boolean _showDeleteButton;
    private boolean _showSkipButton;

    private int _horizontalPadding;
    private int _verticalPadding;

    private int _buttonWidth;
    private int _buttonHeight;

    private ToneGenerator _toneGenerator;
    // A reference for the tone generator, guarded by  the lock

    private final Object _toneGeneratorLock = new Object();

    /**
     * The listener that should handle events from this keypad.
     */
    private KeypadListener _listener;

    private List<KeypadButton> _buttonList;

    private Paint _dividerPaint;
    private Button _skipButton;

    /**
     * Constructs the keypad.
     * Uses parent constructor.
     * @param context The context in which the view is used.
     */

    public Keypad(Context context) {
        super(context);
        setupKeypad();
    }

    /**
     * Constructs the keypad.
     * Uses parent constructor.
     * @param context The context in which the view is used.
     * @param attrs The attribute set to initialize the view
     */

    public Keypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupKeypad();
    }

    /**
     * Constructs the keypad.
     * Uses parent constructor.
     * @param context The context in which the view is used.
     * @param attrs The attribute set to initialize the view
     */

    public Keypad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupKeypad();
    }

    /**
     * Constructs the keypad.
     * Uses parent constructor.
     * @param context The context in which the view is used.
     * @param attrs The attribute set to initialize the view
     */

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     public Keypad(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
        setupKeypad();
    }

    /**
     * Sets the listener for events on the keypad.
     * @param listener The listener to notify.
     */

    public void setKeypadListener(KeypadListener listener) {
        _listener = listener;
    }


    /**
     * The spacing in the horizontal direction between keys, in density-independent pixels.
     * @return The spacing between keys in the x-direction.
     */

    public int getHorizontalPadding() {
        return _horizontalPadding;
    }

    public void setHorizontalPadding(int horizontalPadding) {
        if (_horizontalPadding != horizontalPadding) {
            _horizontalPadding = horizontalPadding;
            invalidate();
            requestLayout();
        }
    }

    /**
     * The spacing in the vertical direction between keys, in density-independent pixels.
     * @return The spacing between keys in the y-direction.
     */

    public int getVerticalPadding() {
        return _verticalPadding;
    }

    /**
     * Property that controls the vertical spacing between the keys in the keypad.
     * @param verticalPadding The spacing in density-independent pixels.
     */
    public void setVerticalPadding(int verticalPadding) {
        if (_verticalPadding != verticalPadding) {
            _verticalPadding = verticalPadding;
            invalidate();
            requestLayout();
        }
    }

    /**
     * Whether or not the keypad is muted. If false, the key sounds will exactly mirror the user's preferences.
     * @return Indication of whether the keypad is muted.
     */
    public boolean getMuteKeySound() {
        return _muteKeySounds;
    }

    /**
     * Control the mutability of the keypad. If true, the keypad will be mute.
     * If false, the key sound playback will be based on the system's preferences.
     * @param muteKeySound Whether the keypad should be muted.
     */
    public void setMuteKeySounds(boolean muteKeySound) {
        if (_muteKeySounds != muteKeySound) {
            _muteKeySounds = muteKeySound;
            // The mute flag only affects tone playback, yet it also triggers a re-layout.
            notifyLayoutChanged();
        }
    }

    /**
     * Whether or not the keypad is showing the skip button
     * @return  Whether or not the keypad is showing the skip button
     */

    public boolean getShowSkipButton() {
        return _showSkipButton;
    }

    /**
     * Whether ot not to show the skip button.
     * @param isShowing Whether to show the skip button.
     */

    public void setShowSkipButton(boolean isShowing) {
        if (_showSkipButton != isShowing) {
            _showSkipButton = isShowing;
            notifyLayoutChanged();
        }
    }

    /**
     * Whether the keypad is showing the delete button.
     * @return true Whether the keypad is showing the delete button.
     */

    public boolean getShowDeleteButton() {
        return _showDeleteButton;
    }

    /**
     * Controls whether the keypad should show the dedicated deletion button.
     * @param isShowing Whether to show the delete button.
     */

    public void setShowDeleteButton(boolean isShowing) {
        if (_showDeleteButton != isShowing) {
            _showDeleteButton = isShowing;
            notifyLayoutChanged();
        }
    }

    private void setupKeypad() {
        // The tone generator is created once per keypad on the DTMF stream, and released when
        // the keypad leaves its window.
        _toneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);

        _muteKeySounds = false;

        //Buttons should intially not respond as event listeners are not attached.
        _listener = null;

        _dividerPaint = new Paint();
        _dividerPaint.setColor(0xFFE1E2E3);
        _dividerPaint.setStrokeWidth(convertDipToPixels(1.0f));

        _horizontalPadding = 4;
        _verticalPadding = 4;

        _buttonList = new ArrayList<KeypadButton>();

        // Creates buttons 0 through F, sixteen keys. Each key's position comes from its own row
        // and column, not from the loop order.
        for (int index = KeypadButton.KEYPAD_BUTTON_0; index <= KeypadButton.KEYPAD_BUTTON_F; ++index) {

            final KeypadButton button;

            button = new KeypadButton(getContext(), index);

            // The button is cached with the listener as a local variable.
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action;
                    action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (null != _listener) {
                                // With no listener attached, a press neither reports nor plays a
                                // tone, but the touch is still consumed.
                                _listener.onNumberPress(Keypad.this, button);
                                playTone(button.getDTMFToneCode());
                            }
                            // Returning true claims the gesture, so this button still gets the UP
                            // and CANCEL events that stop the tone.
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A stop is sent even if no tone was started, for example when no
                            // listener is attached.
                            stopTone();
                            return true;

                        default:
                            return false;
                    }
                }
            });

            // The button is cached to allow measuring and positioning it on a layout change
            _buttonList.add(button);

            addView(button);
        }

        _skipButton = new Button(getContext());
        _skipButton.setText(getResources().getString(R.string.keypad_next));
        _skipButton.setBackgroundColor(Color.TRANSPARENT);
        _skipButton.setTextSize(24.0f);
        _skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != _listener) {
                    _listener.onSkipPress(Keypad.this);
                }
            }
        });
        addView(_skipButton);

        Drawable deleteDrawable;
        VectorGraphic deleteVectorDrawable;

        deleteVectorDrawable = new VectorGraphic(getContext(), R.drawable.ic_content_backspace_24dp, ContextCompat.getColor(getContext(),R.color.icon_light));
        deleteDrawable = deleteVectorDrawable.getDrawable();

        _deleteButton = new AppCompatImageButton(getContext());
        _deleteButton.setBackgroundColor(Color.TRANSPARENT);
        _deleteButton.setImageDrawable(deleteDrawable);
        _deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != _listener) {
                    _listener.onDeletePress(Keypad.this);
                }
            }
        });

        addView(_deleteButton);
    }

    /**
     * Begins tone generation according to the keypad button pressed.
     * @param tone The tone code identifying the tone to be played.
     */
    private void playTone(int tone) {
        playTone(tone, TONE_LENGTH_MS);
    }

    /**
     * Plays a tone unless key sounds are muted, disabled in the system settings, or the ringer is silent.
     * @param tone The tone code identifying the tone to be played.
     * @param durationMs The duration of the tone in milliseconds.
     */

    private void playTone(int tone, int durationMs) {

        boolean isEnabled = false;

        if (null != getContext() && (null != getContext().getContentResolver())) {
            // When the system setting is missing, the default is 1, so tones are enabled.
            isEnabled = Settings.System.getInt(getContext().getContentResolver(),  Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        }

        if (_muteKeySounds || !isEnabled) {
            return;
        }

        int ringerMode;
        ringerMode = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

        // The ringer check comes after the setting check, so tones stay silent in silent and
        // vibrate modes even when the setting is on.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            // No tone in silent or vibrate mode
        } else {
            synchronized (_toneGeneratorLock) {
                if  (null == _toneGenerator) {
                    Log.Error("_toneGenerator is not initialized yet.");
                    return;
                }
                _toneGenerator.startTone(tone, durationMs);
            }
        }
    }

    /**
     * Stops the playing of a tone.
     */
    private void stopTone() {
        // Stop is skipped when muted. Muting while a tone plays leaves that tone running until its
        // duration ends.
        if (_muteKeySounds) {
            return;
        }

        synchronized (_toneGeneratorLock) {
            if (null == _toneGenerator) {
                Log.Error("_toneGenerator is not initialized yet.");
                return;
            }
            _toneGenerator.stopTone();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (_toneGeneratorLock) {
            if (null != _toneGenerator) {
                _toneGenerator.release();
                _toneGenerator = null;
            }
        }
    }

    /**
     * Given the display metrics of the device, converts a density-independent pixel length to pixels.
     * @param dipSize The size of the object to convert.
     * @return The number of pixels as an integer.
     */
    private int convertDipToPixels(float dipSize) {
        DisplayMetrics displayMetrics;
        displayMetrics = getContext().getResources().getDisplayMetrics();

        // The result is truncated toward zero, so for example 1.5 px becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipSize, displayMetrics);
    }

    private void computeKeypadButtonDimensions(int width, int height) {

        // Determine pixel dimensions for gaps
        int xp, yp;
        xp = convertDipToPixels(_horizontalPadding);
        yp = convertDipToPixels(_verticalPadding);

        // 6 rows and 3 columns, with the gaps between them taking the remaining space
        _buttonWidth = (int) ((width - xp*2) / 3.0f);
        // Three columns with two gaps and six rows with five gaps. For example, a 300 px width
        // with a 4 px gap gives (300-8)/3, which is 97 px per button.
        _buttonHeight = (int) ((height - yp*5) / 6.0f);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec,heightSpec);

        int widthMode, heightMode;
        widthMode = MeasureSpec.getMode(widthSpec);
        heightMode = MeasureSpec.getMode(heightSpec);

        // Wrap-content sizing is rejected because button size is derived from the available space.
        // AT_MOST is accepted, and its limit is used as the size.
        if ((widthMode == MeasureSpec.UNSPECIFIED) || (heightMode == MeasureSpec.UNSPECIFIED)) {
            throw new IllegalStateException("Keypad view needs exact dimensions and does not support WRAP_CONTENT layout mode.");
        }

        int width, height;
        width = MeasureSpec.getSize(widthSpec);
        height = MeasureSpec.getSize(heightSpec);

        // Use the inner dimensions to compute the appropriate measured width and height
        computeKeypadButtonDimensions(width, height);

        // Measure all of the child views (buttons)
        for (KeypadButton button : _buttonList) {
            // Only the hex and digit keys are measured here. The skip and delete buttons are laid
            // out without being measured.
            button.measure(MeasureSpec.makeMeasureSpec(_buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_buttonHeight,MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout arguments are ignored. Positions come from the measured size and from the
        // grid indexes.
        notifyLayoutChanged();
    }

    private void notifyLayoutChanged() {

        int width, height;
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        computeKeypadButtonDimensions(width, height);

        int start_x, start_y;
        start_x = 0;
        start_y = 0;

        int h, v;
        h = convertDipToPixels(_horizontalPadding);
        v = convertDipToPixels(_verticalPadding);

        // Move the child views into place (including updating text size)

        for (KeypadButton button : _buttonList) {
            relocateButton(button, start_x, start_y, h, v, button.getKeypadColumn(), button.getKeypadRow());
        }

        // Skip and delete share row 5 with key 0, in columns 0 and 2, while key 0 is in column 1.
        if (_showSkipButton) {
            _skipButton.setVisibility(VISIBLE);
            relocateButton(_skipButton,start_x,start_y,h,v,0,5);
        } else {
            _skipButton.setVisibility(GONE);
        }

        if (_showDeleteButton) {
            _deleteButton.setVisibility(VISIBLE);
            relocateImageButton(_deleteButton,start_x,start_y,h,v,2,5);
        } else {
            _deleteButton.setVisibility(GONE);
        }

    }

    private void relocateButton(Button button, int sx, int sy, int h, int v, int x, int y) {
        int left, right, top, bottom;

        // Column x starts x times (gap plus button width) from the left. For example, column 2
        // with a 4 px gap and 97 px buttons starts at 202.
        left = sx + x *(h + _buttonWidth);
        top = sy + y*(v + _buttonHeight);

        right = left + _buttonWidth;
        bottom = top + _buttonHeight;

        button.layout(left,top,right,bottom);

        // Update text size according to the newly layed out button's dimensions, but only if its not a KeypadButton
        if (!(button instanceof KeypadButton)) {
            // The text is scaled to 45% of the button height
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, _buttonHeight*0.45f);
        }
    }

    private void relocateImageButton(AppCompatImageButton imageButton, int sx, int sy, int h, int v, int x, int y) {
        int left, right, top, bottom;

        left = sx + x *(h + _buttonWidth);
        top = sy + y*(v + _buttonHeight);

        right = left + _buttonWidth;
        bottom = top + _buttonHeight;

        imageButton.layout(left,top,right,bottom);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Width and height should both match the parent
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {


        // Dividers are drawn before the children, so the buttons paint over them.
        int width = canvas.getWidth();

        int gap;

        gap = convertDipToPixels(_verticalPadding);

        // Five dividers, one between each pair of the six rows.
        for (int row = 0; row < 5; ++row) {
            float yb;
            yb = computeVerticalRowBoundary(row, _buttonHeight, gap);
            canvas.drawLine(0.0f, yb, 0.0f + width, yb, _dividerPaint);
        }
        super.dispatchDraw(canvas);

    }

    /**
     * Integer math: for row n the result is n times (height plus gap), plus height, plus half the
     * gap, rounded down. With 97 px buttons and a 4 px gap, row 0 gives 99.
     */
    private static float computeVerticalRowBoundary(int row, int height, int gap) {
        // Bottom of the row plus half of the gap below it.
        return (height + gap) * row + (height + gap / 2);
    }

    /**
     * An interface that should be implemented by classes wishing to use the {@link Keypad} element.
     */
    public interface KeypadListener {
        void onNumberPress(Keypad subject, KeypadButton button);
        void onDeletePress(Keypad subject);
        void onSkipPress(Keypad subject);
    }
}
