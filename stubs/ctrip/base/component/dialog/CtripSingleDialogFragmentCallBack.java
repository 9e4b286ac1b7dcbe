/** Stand-in for the host app's one-button dialog callback. */
package ctrip.base.component.dialog;

public interface CtripSingleDialogFragmentCallBack {
    void onSingleBtnClick(String tag);
}
