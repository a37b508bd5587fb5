/*
 * Shows a full-screen, untitled dialog built from the about_us_dialog layout, with two actions.
 * One button dismisses the dialog, and the other hands an email draft with a fixed subject to the
 * user's chosen mail app.
 */
package com.galtarel.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ginocapasso.galtarel.R;

public class AboutUsDialog extends Dialog {

    @SuppressWarnings("deprecation")
    public AboutUsDialog(final Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, because requesting a
        // window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_us_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        ((Button) findViewById(R.id.close_about_us)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ((Button) findViewById(R.id.write_us)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A SENDTO intent with a mailto URI narrows the chooser to email apps. The chooser
                // starts from the passed context, so the dialog stays open behind it.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@flyerapp.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Messaggio dall'app");
                context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
    }

}
