/** Stand-in for the host app's dialog description and its builder. */
package ctrip.base.component.dialog;

public class CtripDialogExchangeModel {
    String tag;
    boolean backable;
    boolean spaceable;
    String dialogContext;
    String singleText;

    public static class CtripDialogExchangeModelBuilder {
        private final CtripDialogExchangeModel model = new CtripDialogExchangeModel();

        public CtripDialogExchangeModelBuilder(CtripDialogType type, String tag) {
            model.tag = tag;
        }

        // Back key closes the dialog.
        public CtripDialogExchangeModelBuilder setBackable(boolean backable) {
            model.backable = backable;
            return this;
        }

        // A tap outside closes the dialog.
        public CtripDialogExchangeModelBuilder setSpaceable(boolean spaceable) {
            model.spaceable = spaceable;
            return this;
        }

        public CtripDialogExchangeModelBuilder setDialogContext(String dialogContext) {
            model.dialogContext = dialogContext;
            return this;
        }

        public CtripDialogExchangeModelBuilder setSingleText(String singleText) {
            model.singleText = singleText;
            return this;
        }

        public CtripDialogExchangeModel creat() {
            return model;
        }
    }
}
