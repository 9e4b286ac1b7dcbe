/** Stand-in for the host app's dialog kinds: one-button dialogs only. */
package ctrip.base.component.dialog;

public enum CtripDialogType {
    SINGLE
}
