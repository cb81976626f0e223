package com.solvavex.solitaire.game.ftue;

import android.view.View;

/**
 * Lets the first-time handler see a click first; the wrapped listener runs only when the handler
 * did not take the click for a message.
 */
public class FtueOnClickListener implements View.OnClickListener {
    private final FirstTimeUxHandler handler;
    private final View.OnClickListener listener;

    public FtueOnClickListener(FirstTimeUxHandler handler, View.OnClickListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (handler != null && handler.consumeClick(v, false)) {
            return;
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
