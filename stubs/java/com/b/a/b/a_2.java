/*
 * Stand-in for a rate-this-app dialog library (not identifiable, so not served): a dialog with a
 * star rating. A rating at or above the threshold opens the app's store listing; a lower one just
 * closes the dialog.
 */
package com.b.a.b;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RatingBar;

public class a_2 {
    private final Context context;
    private int threshold = 5;

    public a_2(Context context) {
        this.context = context;
    }

    /** Sets the lowest rating, in stars, that opens the store listing. */
    public a_2 a(int threshold) {
        this.threshold = threshold;
        return this;
    }

    /** Builds the dialog. */
    public Dialog a() {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate this app");
        RatingBar stars = new RatingBar(context);
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (rating >= threshold)
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
        dialog.setContentView(stars, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return dialog;
    }
}
