/*
 * Fluent builder for Dialog_Box: each setter stores one value and returns the builder so calls can
 * be chained. build() passes the stored values to the Dialog_Box constructor and then sets the
 * positive and negative buttons. Values never set stay null or false, and each build() call
 * creates a new dialog that shares the same listeners.
 */
package com.aws.azavpn.Dialog;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Collects the texts, fonts and buttons of a Dialog_Box; build() creates the dialog with them.
 */
public class Dialog_Box_Builder {

    private final Context context;
    /**
     * Any text not set is passed to Dialog_Box as null.
     */
    private String title, subTitle, positiveLabel, negativeLabel;
    private Typeface titleFont, subTitleFont;
    /**
     * Stays false unless setCancalable(true) is called.
     */
    private boolean canCancel;
    private Dialog_Box_Interface ok_btnClickListener, cancel_btnClickListener;

    public Dialog_Box_Builder(Context context) {
        this.context = context;
    }

    public Dialog_Box_Builder setTitle(String title) {
        this.title = title;
        return this;
    }

    public Dialog_Box_Builder setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public Dialog_Box_Builder setCancalable(boolean canCancel) {
        this.canCancel = canCancel;
        return this;
    }

    public Dialog_Box_Builder setTitleFont(Typeface titleFont) {
        this.titleFont = titleFont;
        return this;
    }

    public Dialog_Box_Builder setSubTitleFont(Typeface subTitleFont) {
        this.subTitleFont = subTitleFont;
        return this;
    }

    /**
     * Label and listener are stored together; a second call overwrites both.
     */
    public Dialog_Box_Builder setPositiveButton(String label, Dialog_Box_Interface listener) {
        this.positiveLabel = label;
        this.ok_btnClickListener = listener;
        return this;
    }

    public Dialog_Box_Builder setNegativeButton(String label, Dialog_Box_Interface listener) {
        this.negativeLabel = label;
        this.cancel_btnClickListener = listener;
        return this;
    }

    public Dialog_Box build() {
        // The last argument is true when setNegativeButton was never called or was given a null
        // listener, for example a builder with only setPositiveButton passes true.
        Dialog_Box dialog_box = new Dialog_Box(context, title, subTitle, titleFont, subTitleFont,
                canCancel, cancel_btnClickListener == null);
        // Buttons are set after construction, with null labels or listeners passed through when
        // the matching setter was not called.
        dialog_box.setPositive(positiveLabel, ok_btnClickListener);
        dialog_box.setNegative(negativeLabel, cancel_btnClickListener);
        return dialog_box;
    }
}
