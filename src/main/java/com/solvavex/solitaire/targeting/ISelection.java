package com.solvavex.solitaire.targeting;

/**
 * Decides whether the user falls into a cohort.
 */
public interface ISelection {
    boolean select();
}
