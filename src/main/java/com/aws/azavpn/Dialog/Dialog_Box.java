/*
 * Wraps an Android Dialog that shows the dialog_connected layout with a heading, body text and one
 * OK button, and passes OK clicks to a stored callback. The constructor must look up the views
 * before setting the title, subtitle, fonts and click handler, because each of those uses the
 * fields the lookup assigns. Callers then register a positive label and callback and call show.
 * Dismiss closes the window only while it is showing.
 */
package com.aws.azavpn.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aws.azavpn.R;

public class Dialog_Box {

    private Dialog_Box_Interface cancel_btnClickListener;
    Button ok_btn;
    private boolean isNegativeBtnHide;
    private Dialog dialog_vpn;
    private TextView main_heading,body_text;
    private Dialog_Box_Interface ok_btnClickListener;

    public Dialog_Box(Context context, String title, String subTitle, Typeface titleFont,
                      Typeface subTitleFont, boolean canCancel, boolean isNegativeBtnHide) {
        this.isNegativeBtnHide = isNegativeBtnHide;
        dialog_vpn = new Dialog(context);
        dialog_vpn.setContentView(R.layout.dialog_connected);
        dialog_vpn.setCancelable(canCancel);

        // getWindow can return null, so the default dialog background is replaced with
        // transparency only when a window exists.
        if (dialog_vpn.getWindow() != null) {
            dialog_vpn.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }

        initDialogViw();
        setTitle(title);
        setSubtitle(subTitle);
        setSubTitleFont(subTitleFont);
        setTitleFont(titleFont);
        initClickEvents();
    }


    /**@description set positive button title and listener.
        *
        * @param title Title of positive button.
        * @param ok_btnClickListener listener for positive button.
        */
    public void setPositive(String title, Dialog_Box_Interface ok_btnClickListener) {
        // The OK handler reads this field at click time, so a new listener takes effect even after
        // initClickEvents has run, and a null listener makes OK clicks do nothing.
        this.ok_btnClickListener = ok_btnClickListener;
        dismiss();
        setPositiveLabel(title);
    }

    /**@description set negative button title and listener.
    *
    * @param title title of negative button.
    * @param cancel_btnClickListener listener for negative button.
    */
    public void setNegative(String title, Dialog_Box_Interface cancel_btnClickListener) {
        // A null listener skips the whole body, leaving the earlier listener, dialog state and
        // label as they were.
        if (cancel_btnClickListener != null) {
            this.cancel_btnClickListener = cancel_btnClickListener;
            dismiss();
            setNegativeLabel(title);
        }
    }

    public void show() {
        if (this.isNegativeBtnHide) {
        }
        dialog_vpn.show();

    }

    public void setTitle(String title) {
        main_heading.setText(title);
    }

    public void setSubtitle(String subTitle) {
        body_text.setText(subTitle);
    }

    private void setNegativeLabel(String label) {

    }

    private void setPositiveLabel(String label) {

            ok_btn.setText(label);

    }



    private void setSubTitleFont(Typeface subTitleFont) {
        // The subtitle typeface is also applied to the OK button, and a null font leaves the
        // layout's fonts on both.
        if (subTitleFont != null){
            body_text.setTypeface(subTitleFont);
            ok_btn.setTypeface(subTitleFont);
        }

    }

    private void setTitleFont(Typeface titleFont) {
        if (titleFont != null) {
            main_heading.setTypeface(titleFont);
        }
    }


    public void dismiss() {
        // The isShowing check makes this a no-op when the dialog was never shown or is already
        // closed, so setPositive can call it before show.
        if (this.dialog_vpn != null && this.dialog_vpn.isShowing()) {
            this.dialog_vpn.dismiss();
        }
    }

    private void initClickEvents() {
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog itself is passed so the callback can dismiss it or change its text.
                if (ok_btnClickListener != null) {
                    ok_btnClickListener.onClick(Dialog_Box.this);
                }
            }
        });
    }

    private void initDialogViw() {
        // These IDs must exist in dialog_connected, or findViewById returns null and the later
        // setText, setTypeface and setOnClickListener calls throw.
        main_heading = dialog_vpn.findViewById(R.id.main_heading);
        body_text = dialog_vpn.findViewById(R.id.body_text);
        ok_btn = dialog_vpn.findViewById(R.id.ok_btn);
    }
}
