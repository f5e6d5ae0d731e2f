/*
 * Plays a two-step splash animation, then opens MenuActivity. The first layout pass in which both
 * the logo and the text have a width starts a sequence that slides the logo and then the text for
 * one second each. The end of the second animation releases the one pending hold on starting the
 * menu, and a back press adds another hold, so leaving early stops the menu from opening later.
 */
package com.vallalor.tti;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrenia.phoneworks.R;

public class SplashActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    private ImageView vallalorLogo;
    private ImageView phoneWorksText;
    private ObjectAnimator vallalorAnimator;
    private ObjectAnimator phoneWorksAnimator;
    private ImageView line;
    private boolean animationStarted;
    /**
     * Starts at 1 for the text animation. With no back press it goes 1 to 0 and the menu opens. A
     * back press during the animation makes it 2, the end makes it 1 again, and nothing opens.
     */
    private int pendingAnimations = 1;
    private DisplayMetrics displayMetrics;

    private synchronized void releaseStart() {
        --pendingAnimations;
        startMenuIfReady();
    }

    private synchronized void holdStart() {
        ++pendingAnimations;
    }

    /**
     * Moves the logo from below the text, at the text's bottom plus 30dp converted to pixels, up
     * to a translation of minus its own layout Y.
     */
    private void createVallalorAnimation() {
        vallalorAnimator = ObjectAnimator.ofFloat(vallalorLogo, "translationY",
                phoneWorksText.getY() + phoneWorksText.getHeight() + 30 * displayMetrics.density,
                -vallalorLogo.getY());
        vallalorAnimator.setDuration(1000);
        vallalorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                vallalorLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Moves the text from above the logo's bottom edge, with a 20-pixel offset, to a translation
     * equal to its own layout Y. The end of this animation hides the divider line and releases the
     * start hold.
     */
    private void createPhoneWorksAnimation() {
        phoneWorksAnimator = ObjectAnimator.ofFloat(phoneWorksText, "translationY",
                -(vallalorLogo.getY() + vallalorLogo.getHeight()) + 20, phoneWorksText.getY());
        phoneWorksAnimator.setDuration(1000);
        phoneWorksAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                line.setVisibility(View.INVISIBLE);
                releaseStart();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
                phoneWorksText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void startMenuIfReady() {
        if (pendingAnimations == 0) {
            // Set to -1 so that later calls, which cannot bring the count back to 0, never start
            // the menu a second time.
            pendingAnimations = -1;
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        holdStart();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        line = findViewById(R.id.line);
        vallalorLogo = findViewById(R.id.vallalor);
        phoneWorksText = findViewById(R.id.phoneWorksText);
        ViewTreeObserver vallalorObserver = vallalorLogo.getViewTreeObserver();
        ViewTreeObserver phoneObserver = phoneWorksText.getViewTreeObserver();
        vallalorObserver.addOnGlobalLayoutListener(this);
        phoneObserver.addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Both views register this listener and layout passes repeat, so the flag makes the
        // sequence run once.
        if (animationStarted) {
            return;
        }
        // Widths are never negative, so the product is positive only once both views have been
        // measured, which the start values above depend on.
        if (vallalorLogo.getWidth() * phoneWorksText.getWidth() > 0) {
            animationStarted = true;
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            createVallalorAnimation();
            createPhoneWorksAnimation();
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(vallalorAnimator, phoneWorksAnimator);
            set.start();
        }
    }
}
