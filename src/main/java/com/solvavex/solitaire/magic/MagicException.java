package com.solvavex.solitaire.magic;

/**
 * A failure of the store's billing service, reported to crash analytics.
 */
public class MagicException extends Exception {

    public MagicException(String message) {
        super(message);
    }
}
