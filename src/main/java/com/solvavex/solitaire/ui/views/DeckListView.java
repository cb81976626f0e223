/*
 * Declares a class with an empty body: no fields or methods.
 */
package com.solvavex.solitaire.ui.views;

public class DeckListView {
}
