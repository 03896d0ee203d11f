/*
 * Callback that receives the dialog whose OK button was pressed.
 */
package com.aws.azavpn.Dialog;

public interface Dialog_Box_Interface {
    void onClick(Dialog_Box dialog_Box);
}
