package ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad network: no ads are fetched. A banner is a grey strip with the word "Ad";
 * a full-screen ad is a dialog with the word "Ad" that the user closes with a tap or Back.
 */
public final class AdStandIn {
    private AdStandIn() {
    }

    public static View banner(Context ctx) {
        TextView view = new TextView(ctx);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        return view;
    }

    public static Dialog showFullScreen(Context ctx, DialogInterface.OnDismissListener onClosed) {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(ctx);
        view.setText("Ad");
        view.setTextSize(48);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setOnDismissListener(onClosed);
        dialog.show();
        return dialog;
    }
}
