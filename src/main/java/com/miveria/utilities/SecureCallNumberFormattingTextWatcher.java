package com.miveria.utilities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a number field in the display format of Utils.formatSecureCallNumber.
 */
public class SecureCallNumberFormattingTextWatcher implements TextWatcher {
    /**
     * Set while the watcher rewrites the text, so its own change is not formatted again.
     */
    private boolean _isFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below makes the Editable call afterTextChanged again on this watcher; the
        // flag makes that nested call return at once.
        if (_isFormatting) {
            return;
        }

        String text = s.toString();
        String formatted = Utils.formatSecureCallNumber(text);

        // Text that is already formatted is left alone, so typing in the display format causes no
        // rewrite.
        if (!formatted.equals(text)) {
            _isFormatting = true;
            s.replace(0, s.length(), formatted);
            _isFormatting = false;
        }
    }
}
