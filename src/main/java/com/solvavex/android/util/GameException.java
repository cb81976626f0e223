package com.solvavex.android.util;

/**
 * An unexpected game state. Unchecked, so it can be thrown anywhere in the game logic.
 */
public class GameException extends RuntimeException {

    public GameException(String message) {
        super(message);
    }

    /**
     * The message is the values joined with spaces, e.g. {"Invalid cards", cards, "added to pile"}.
     */
    public GameException(Object[] params) {
        super(join(params));
    }

    private static String join(Object[] params) {
        if (params == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object param : params) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(param);
        }
        return sb.toString();
    }
}
