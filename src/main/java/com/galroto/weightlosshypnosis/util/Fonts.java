/*
 * Caches one light sans-serif typeface in a static field and applies it to chosen TextViews under
 * a root view.
 */
package com.galroto.weightlosshypnosis.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * The one typeface of the app's texts. No font file ships, so it is one the platform has.
 */
public class Fonts {

    private static Typeface sFont;

    public static Typeface getTfFont(Context context) {
        if (sFont == null) {
            // Created on first use and reused afterwards; the context argument plays no part in
            // creating it.
            sFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return sFont;
    }

    /**
     * Sets the typeface on each listed TextView under root; other ids are skipped.
     */
    public static void applyStyle(Context context, View root, int... ids) {
        Typeface tf = getTfFont(context);
        for (int id : ids) {
            View view = root.findViewById(id);
            // A null from an id that is not found also fails instanceof.
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(tf);
            }
        }
    }
}
