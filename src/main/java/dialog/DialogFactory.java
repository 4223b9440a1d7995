/*
 * Builds alert dialogs through a fluent builder that stores a message, an optional custom view, a
 * style index and up to three buttons, then creates the dialog with the matching theme in
 * create(). Each button is kept as a text resource and a listener in slot 0 (positive), 1
 * (negative) or 2 (neutral), and create() adds only the slots whose text was set.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog built by DialogBuilder; style 0 is the plain alert, 1 the dark one and 2 the
 * light one.
 */
public class DialogFactory extends AlertDialog {

    /**
     * Indexed by the builder's style; a style outside 0 to 2 throws ArrayIndexOutOfBoundsException
     * in create().
     */
    private static final int[] THEMES = {
            android.R.style.Theme_DeviceDefault_Dialog_Alert,
            android.R.style.Theme_Material_Dialog_Alert,
            android.R.style.Theme_Material_Light_Dialog_Alert };

    protected DialogFactory(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class DialogBuilder {
        private final Context context;
        private CharSequence message = null;
        private int style = 0;
        private View view = null;
        /**
         * A text resource of 0 marks an unset button; setting a button again replaces both its
         * text and its listener.
         */
        private final int[] buttonTexts = new int[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setMessageText(String text) {
            this.message = text;
            return this;
        }

        public DialogBuilder setMessageResource(int resId) {
            // Resolved at once with getText, so styled text from the resource is kept.
            this.message = context.getText(resId);
            return this;
        }

        public DialogBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        public DialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(0, textRes, listener);
        }

        public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(1, textRes, listener);
        }

        public DialogBuilder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
            return setButton(2, textRes, listener);
        }

        private DialogBuilder setButton(int index, int textRes, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = textRes;
            listeners[index] = listener;
            return this;
        }

        public DialogFactory create() {
            DialogFactory dialog = new DialogFactory(context, THEMES[style]);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // The order matches the slot indexes used by setButton: positive, negative, neutral.
            int[] which = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
            for (int i = 0; i < which.length; i++) {
                if (buttonTexts[i] != 0) {
                    dialog.setButton(which[i], context.getText(buttonTexts[i]), listeners[i]);
                }
            }
            return dialog;
        }
    }
}
