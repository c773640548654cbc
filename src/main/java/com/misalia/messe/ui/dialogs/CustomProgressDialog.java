/*
 * A non-cancelable progress dialog on a transparent window that shows a caption and plays a frame
 * animation while it is visible.
 */
package com.misalia.messe.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;

public class CustomProgressDialog extends Dialog {
    private String text;
    private AnimationDrawable animation;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected void    onCreate (Bundle    savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.custom_progress_bar);

        ImageView ivContent = (ImageView) findViewById(R.id.animation);
        TextView tvContent = (TextView) findViewById(R.id.progressText);
        tvContent.setText(text);

        ivContent.setBackgroundResource(R.drawable.loading_animation);
        // The animation only exists after onCreate, which Dialog runs during the first show, so
        // show starts it after super.show and it is null before then.
        animation = (AnimationDrawable) ivContent.getBackground();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        if (animation != null) {
            animation.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping on dismiss pairs with the start in show, so a reopened dialog starts the
        // animation again.
        if (animation != null) {
            animation.stop();
        }
    }
}
