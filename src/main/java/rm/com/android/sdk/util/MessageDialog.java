/*
 * Builds the entire dialog in its constructor, stacking the title, the message and a row of
 * buttons vertically inside one padded layout. Button clicks and cancellation reach the caller by
 * separate paths: the click listeners run after a dismiss, while onCancel runs only when back or
 * an outside tap cancels the dialog.
 */
package rm.com.android.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain message dialog built in code: an optional title, the message, a positive button and,
 * when its label is given, a negative one. A button closes the dialog before calling its listener;
 * back or a tap outside cancels it.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String title, String message,
                         String positiveLabel, String negativeLabel,
                         View.OnClickListener onPositive, View.OnClickListener onNegative,
                         DialogInterface.OnCancelListener onCancel) {
        super(context);
        // Android requires window features to be requested before setContentView, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // A dismiss from a button does not count as a cancel, so this listener fires only for back
        // or an outside tap.
        setOnCancelListener(onCancel);

        // The padding is sizeSmall in dp turned into pixels; 12 dp at density 2.0 gives 24 px.
        int padding = SdkUtils.dpToPx(context, SdkUtils.sizeSmall);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            content.addView(titleView);
        }

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // Top and bottom padding alone, to space the message from the title and the buttons.
        messageView.setPadding(0, padding, 0, padding);
        content.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Added before the positive button, so the negative one sits on the left.
        if (negativeLabel != null) {
            buttons.addView(createButton(context, negativeLabel, onNegative));
        }
        buttons.addView(createButton(context, positiveLabel, onPositive));
        content.addView(buttons);

        setContentView(content);
    }

    private Button createButton(Context context, String label, final View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already closing when the listener runs; a null listener leaves a
                // button that only closes.
                dismiss();
                if (listener != null) listener.onClick(v);
            }
        });
        return button;
    }
}
