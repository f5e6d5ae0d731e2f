/*
 * Plays a zoom-in animation on an image and, when it ends, attaches a zoom-out animation to the
 * same view.
 */
package com.vallalor.tti;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obrenia.phoneworks.R;

public class ZoomAnimationHelper {

    public static void startZoomAnimation(final Context context, final ImageView imageView) {

        final Animation zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoomin);

        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the zoomIn instance triggers the follow-up.
                if (animation == zoomIn) {
                    Animation zoomOut = AnimationUtils.loadAnimation(context,
                            R.anim.zoom_out);
                    // zoomOut is attached with setAnimation rather than started with
                    // startAnimation, and it has no listener, so nothing follows it.
                    imageView.setAnimation(zoomOut);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        imageView.startAnimation(zoomIn);
    }
}
