/*
 * Holds the text view of one inflated chat row, stored as that row's tag.
 */
package com.miveria;

import android.widget.TextView;

class MessageViewHolder {
    public TextView messageBody;

}
