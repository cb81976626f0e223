package com.solvavex.resource;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Applies attributes to the views of a tree by their type.
 */
public class Injector {

    /**
     * Something applied to a view, such as a typeface or a colour.
     */
    public interface Attribute {
        void apply(View view);
    }

    /**
     * Walks the tree from root and applies to each view the attributes registered for its type
     * (or a supertype). With a type given, only that type's attributes are applied; with null, all
     * of them. A null root does nothing.
     */
    public static void applyAll(Map<Class<? extends View>, Attribute> attributes, Class<? extends View> type, View root) {
        if (root == null || attributes == null || attributes.isEmpty()) {
            return;
        }
        for (Map.Entry<Class<? extends View>, Attribute> entry : attributes.entrySet()) {
            if ((type == null || type == entry.getKey()) && entry.getKey().isInstance(root)) {
                entry.getValue().apply(root);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyAll(attributes, type, group.getChildAt(i));
            }
        }
    }
}
