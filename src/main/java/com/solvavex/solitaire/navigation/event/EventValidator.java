package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.navigation.NavManager;

/**
 * Decides whether a node's screen may be shown now.
 */
public interface EventValidator {

    boolean valid(NavManager manager);
}
