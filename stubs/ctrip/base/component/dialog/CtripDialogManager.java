/** Stand-in for the host app's dialog manager: shows a one-button support DialogFragment under the model's tag. */
package ctrip.base.component.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class CtripDialogManager {

    // The target fragment is not used: the button reports to the activity.
    public static DialogFragment showDialogFragment(FragmentManager fragmentManager, CtripDialogExchangeModel model,
                                                    Fragment targetFragment, FragmentActivity activity) {
        Bundle args = new Bundle();
        args.putString("text", model.dialogContext);
        args.putString("button", model.singleText);
        args.putBoolean("spaceable", model.spaceable);
        SingleDialogFragment dialog = new SingleDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(model.backable);
        dialog.show(fragmentManager, model.tag);
        return dialog;
    }

    public static class SingleDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(args.getString("text"))
                    .setPositiveButton(args.getString("button"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The button dismisses the dialog itself.
                            if (getActivity() instanceof CtripSingleDialogFragmentCallBack) {
                                ((CtripSingleDialogFragmentCallBack) getActivity()).onSingleBtnClick(getTag());
                            }
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(args.getBoolean("spaceable"));
            return dialog;
        }
    }
}
