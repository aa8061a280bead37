package com.miveria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * An android button used to represent a single key on the keypad element.
 */
public class KeypadButton extends Button {
    /**
     * @name Button types for keypad buttons
     */
    public static final int KEYPAD_BUTTON_1 = 1;
    /**
     * The hex keys A to F occupy rows 0 and 1, digits 1 to 9 occupy rows 2 to 4, and 0 sits alone
     * in row 5.
     */
    public static final int KEYPAD_BUTTON_2 = 2;
    public static final int KEYPAD_BUTTON_3 = 3;
    public static final int KEYPAD_BUTTON_4 = 4;
    public static final int KEYPAD_BUTTON_5 = 5;
    public static final int KEYPAD_BUTTON_6 = 6;
    public static final int KEYPAD_BUTTON_7 = 7;
    public static final int KEYPAD_BUTTON_8 = 8;
    public static final int KEYPAD_BUTTON_9 = 9;
    public static final int KEYPAD_BUTTON_0 = 0;
    public static final int KEYPAD_BUTTON_A = 10;
    public static final int KEYPAD_BUTTON_B = 11;
    public static final int KEYPAD_BUTTON_C = 12;
    public static final int KEYPAD_BUTTON_D = 13;
    public static final int KEYPAD_BUTTON_E = 14;
    /**
     * F is the upper bound of the loop that creates the keys in Keypad. The values 0 to 15 must
     * stay contiguous.
     */
    public static final int KEYPAD_BUTTON_F = 15;

    /**
     * The type of button on the keypad. See <code>KeypadButton.KEYPAD_BUTTON_</code> constants.
     */
    private int _keypadButtonType;

    /**
     * Constructs a keypad button with appropriate behaviour for incorporation into the {@link Keypad} ViewGroup.
     * @param context The context in which this view is used.
     */
    public KeypadButton(Context context) {
       super(context);
       setupKeypadButton(KEYPAD_BUTTON_0);
    }

    /**
     * Constructs a keypad button with appropriate behaviour for incorporation into the {@link Keypad} ViewGroup.
     * @param context The context in which this view is used.
     * @param attrs The attribute set describing the attributes used in this view.
     */
    public KeypadButton(Context context, AttributeSet attrs) {
       super(context, attrs);
       setupKeypadButton(KEYPAD_BUTTON_0);
    }

    /**
     * Constructs a keypad button with appropriate behaviour for incorporation into the {@link Keypad} ViewGroup.
     * @param context The context in which this view is used.
     * @param attrs The attribute set describing the attributes used in this view.
     */
    public KeypadButton(Context context, AttributeSet attrs, int defStyleAttr) {
       super(context, attrs, defStyleAttr);
       setupKeypadButton(KEYPAD_BUTTON_0);
    }

    /**
     * Constructs a keypad button with appropriate behaviour for incorporation into the {@link Keypad} ViewGroup.
     *  @param context The context in which this view is used.
     * @param attrs The attribute set describing the attributes used in this view.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KeypadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupKeypadButton(KEYPAD_BUTTON_0);
    }

    /**
     * Creates a keypad button of the specified type.
     * @param context The context in which to use this button.
     * @param keypadButtonType The button type, which determines letter, input char, and position in keypad.
     */
    public KeypadButton(Context context, int keypadButtonType) {
        super(context);
        setupKeypadButton(keypadButtonType);
    }

    private void setupKeypadButton(int keypadButtonType) {
        // The type is stored first, because the letter lookup and typeface choice below read it. A
        // type outside 0 to 15 throws here.
        _keypadButtonType = keypadButtonType;

        setText(getKeypadLetter());

        // The button should not have its own background, but should use the ripple version from the theme.
        TypedValue backgroundValue = new TypedValue();
        // This resolves to a theme resource, so the press feedback follows the app theme.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundValue, true);
        setBackgroundResource(backgroundValue.resourceId);
        boolean isHexButton;

        isHexButton = (KEYPAD_BUTTON_A <= _keypadButtonType && _keypadButtonType <= KEYPAD_BUTTON_F);
        // The text is translucent black, where the top byte DE is alpha.
        setTextColor(0xDE000000);

        Typeface typeface;

        if (isHexButton) {
            // Hex keys use the regular weight and digits use medium, so the two groups look
            // different.
            typeface = TypefaceHelper.SANS_SERIF;
        } else {
            typeface = TypefaceHelper.SANS_SERIF_MEDIUM;
        }
        setTypeface(typeface);
    }

    /**
     * Obtains the keypad column that this button resides in.
     * @return The column number (0-[0,2] range). Note that the 0'th column is the left-most column.
     */
    public int getKeypadColumn() {
        if ((KEYPAD_BUTTON_A <= _keypadButtonType && _keypadButtonType <= KEYPAD_BUTTON_F)) {
            // For example, D is 13, and 13 minus 10 is 3, which gives column 0 and row 1.
            return (_keypadButtonType - KEYPAD_BUTTON_A) % 3;
        } else if ((KEYPAD_BUTTON_1 <= _keypadButtonType && _keypadButtonType <= KEYPAD_BUTTON_9)) {
            return (_keypadButtonType - KEYPAD_BUTTON_1) % 3;
        } else  {
            // Zero goes in the center
            return 1;
        }
    }

    /**
     * Obtains the row of the keypad button in which it resides.
     * @return The row number (0-[0,5] range). Note that row number 0 is the top row.
     */
    public int getKeypadRow() {


        if ((KEYPAD_BUTTON_A <= _keypadButtonType && _keypadButtonType <= KEYPAD_BUTTON_F)) {
            return (_keypadButtonType - KEYPAD_BUTTON_A) / 3;
        } else if ((KEYPAD_BUTTON_1 <= _keypadButtonType && _keypadButtonType <= KEYPAD_BUTTON_9)) {
            // Digits start at row 2, below the two hex rows. For example, 7 gives row 4 and column
            // 0.
            return 2 + (_keypadButtonType - KEYPAD_BUTTON_1) / 3;
        } else {
            return 5;
        }
    }

    /**
     * Obtains the letter or text displayed on the keypad button.
     * @return A string to show on the keypad button.
     */
    public String getKeypadLetter() {
        String letter;

        switch (_keypadButtonType) {
            case KEYPAD_BUTTON_1:
                letter = "1";
                break;
            case KEYPAD_BUTTON_2:
                letter = "2";
                break;
            case KEYPAD_BUTTON_3:
                letter = "3";
                break;
            case KEYPAD_BUTTON_4:
                letter = "4";
                break;
            case KEYPAD_BUTTON_5:
                letter = "5";
                break;
            case KEYPAD_BUTTON_6:
                letter = "6";
                break;
            case KEYPAD_BUTTON_7:
                letter = "7";
                break;
            case KEYPAD_BUTTON_8:
                letter = "8";
                break;
            case KEYPAD_BUTTON_9:
                letter = "9";
                break;
            case KEYPAD_BUTTON_0:
                letter = "0";
                break;
            case KEYPAD_BUTTON_A:
                letter = "A";
                break;
            case KEYPAD_BUTTON_B:
                letter = "B";
                break;
            case KEYPAD_BUTTON_C:
                letter = "C";
                break;
            case KEYPAD_BUTTON_D:
                letter = "D";
                break;
            case KEYPAD_BUTTON_E:
                letter = "E";
                break;
            case KEYPAD_BUTTON_F:
                letter = "F";
                break;
            default:
                throw new IndexOutOfBoundsException("keypadButtonType argument is out of range.");
        }

        return letter;
    }

    /**
     * Obtains the DTMF tone code associated with the tone
     * @return The DTMF code
     */
    public int getDTMFToneCode() {
        int toneCode;

        switch (_keypadButtonType) {
            case KEYPAD_BUTTON_1:
                toneCode = ToneGenerator.TONE_DTMF_1;
                break;
            case KEYPAD_BUTTON_2:
                toneCode = ToneGenerator.TONE_DTMF_2;
                break;
            case KEYPAD_BUTTON_3:
                toneCode = ToneGenerator.TONE_DTMF_3;
                break;
            case KEYPAD_BUTTON_4:
                toneCode = ToneGenerator.TONE_DTMF_4;
                break;
            case KEYPAD_BUTTON_5:
                toneCode = ToneGenerator.TONE_DTMF_5;
                break;
            case KEYPAD_BUTTON_6:
                toneCode = ToneGenerator.TONE_DTMF_6;
                break;
            case KEYPAD_BUTTON_7:
                toneCode = ToneGenerator.TONE_DTMF_7;
                break;
            case KEYPAD_BUTTON_8:
                toneCode = ToneGenerator.TONE_DTMF_8;
                break;
            case KEYPAD_BUTTON_9:
                toneCode = ToneGenerator.TONE_DTMF_9;
                break;
            case KEYPAD_BUTTON_0:
                toneCode = ToneGenerator.TONE_DTMF_0;
                break;
            case KEYPAD_BUTTON_A:
                toneCode = ToneGenerator.TONE_DTMF_A;
                break;
            case KEYPAD_BUTTON_B:
                toneCode = ToneGenerator.TONE_DTMF_B;
                break;
            case KEYPAD_BUTTON_C:
                toneCode = ToneGenerator.TONE_DTMF_C;
                break;
            case KEYPAD_BUTTON_D:
                toneCode = ToneGenerator.TONE_DTMF_D;
                break;
            case KEYPAD_BUTTON_E:
                // E is mapped to the DTMF star tone and F to the pound tone, not to distinct hex
                // tones.
                toneCode = ToneGenerator.TONE_DTMF_S;
                break;
            case KEYPAD_BUTTON_F:
                toneCode = ToneGenerator.TONE_DTMF_P;
                break;
            default:
                throw new IndexOutOfBoundsException("keypadButtonType argument is out of range.");
        }

        return toneCode;
    }

    /**
     * Obtains the integer identifying this button, determines what kind of behaviour it will have.
     * @return The button type.
     */
    public int getKeypadButtonType() {
        return _keypadButtonType;
    }

    /**
     * Called when the view dimensions have been changed; scales the text to the new height.
     * @param w Current width of this view.
     * @param h Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // This matches the 0.45 factor Keypad uses for the skip button, so key text and skip text
        // scale alike.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.45f);
    }
}
