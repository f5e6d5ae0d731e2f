/*
 * Reads the module id and the warningScreen flag from the intent, falling back to the laser
 * pointer when the id is unknown. It then either goes straight to LaserWarningActivity, when the
 * tutorial is turned off for that module or the module runs in basic mode, or builds a ViewPager
 * of tutorial pages whose count depends on the module. Each page change rebuilds the paging dots
 * and swaps the visible controls: skip and disable on the first page, previous and next on middle
 * pages, and a close icon on the last page. Skipping, disabling, or pressing next on the last page
 * all end in openLaserWarning, which replaces this screen; disabling also stores that the module's
 * tutorial is off.
 */
package com.vallalor.tti.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.vallalor.tti.LaserWarningActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.settings.AppSettings;
import com.obrenia.phoneworks.R;

/**
 * Shows the paged tutorial for a tool module before opening the laser warning screen.
 */
public class TutorialActivity extends AppCompatActivity {

    ViewPager viewPager;

    /**
     * Defaults match the laser pointer and stay in effect when the intent carries no extras;
     * pageCount is overwritten per module in onCreate before the adapter copies it.
     */
    private int pageCount = 4;
    private int moduleId = ToolType.LASER_POINTER.getDeviceId();
    private ToolType module = ToolType.LASER_POINTER;
    private TutorialPagerAdapter pagerAdapter;
    private View titleView;
    private ImageView prevButton, nextButton;
    private TextView skipText, disableText;
    private LinearLayout pagingDots;
    /**
     * Forwarded unchanged to LaserWarningActivity.
     */
    private boolean warningScreen = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A child returning RESULT_OK under request code 9765 with "closeActivity" set closes
            // this activity too.
            if (requestCode == 9765) {
                Bundle bundle = data.getExtras();
                boolean closeActivity = bundle.getBoolean("closeActivity", false);

                if (closeActivity) {
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds every dot on each call instead of tracking the previous one, then marks only the
     * selected dot white. For example, pageCount 7 and selectedItem 3 gives seven dots with the
     * fourth one white. selectedItem must be below pageCount, and the dot layout's root must be a
     * Button for the cast to work.
     */
    private void updatePagingDots(int selectedItem) {
        pagingDots.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < pageCount; i++) {
            View view = inflater.inflate(R.layout.widget_paging_dot, pagingDots, false);
            pagingDots.addView(view);
        }

        Button button = (Button) pagingDots.getChildAt(selectedItem);
        button.setBackgroundResource(R.drawable.paging_dot_white);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // moduleId keeps the raw extra even when module falls back below, so the adapter and
            // warning screen receive the id as it was passed.
            moduleId = bundle.getInt("module", ToolType.LASER_POINTER.getDeviceId());
            module = ToolType.fromDeviceId(moduleId);

            if (module == ToolType.NONE) {
                module = ToolType.LASER_POINTER;
            }

            warningScreen = intent.getExtras().getBoolean("warningScreen", false);
        }

        // When the tutorial is skipped, this returns before setContentView, so none of the view
        // fields are ever assigned on that path.
        if (!AppSettings.isDeviceTutorial(this, module) ||
                AppSettings.getDeviceMode(this, module) ==  AppSettings.OperatingMode.BASIC) {
            openLaserWarning();
            return;
        }

        setContentView(R.layout.activity_tutorial);
        titleView = findViewById(R.id.tutorial_title);

        findViewById(R.id.tutorial_header_menu).setOnClickListener(clickListener);
        ImageView titleIcon = titleView.findViewById(R.id.tutorial_title_icon);
        TextView titleLabel = titleView.findViewById(R.id.tutorial_title_label);
        // A module that matches no case below keeps an icon id of 0, the empty string and the
        // default page count of 4.
        int iconId = 0;
        int stringId = R.string.empty_str;

        switch (module) {
            case LASER_POINTER:
                pageCount = 4;
                iconId = R.drawable.tutorial_lp_small;
                stringId = R.string.laser_pointer_camil;
                break;
            case LASER_LEVEL:
                pageCount = 7;
                iconId = R.drawable.tutorial_ll_small;
                stringId = R.string.laser_level_camil;
                break;
            case HEAD_PHONES:
                pageCount = 5;
                iconId = R.drawable.tutorial_hp_small;
                stringId = R.string.earphones_camil;
                break;
            case MOISTURE_METER:
                pageCount = 7;
                iconId = R.drawable.tutorial_mm_small;
                stringId = R.string.moisture_meter_camil;
                break;
            case INSPECTION_SCOPE:
                pageCount = 8;
                iconId = R.drawable.tutorial_is_small;
                stringId = R.string.inspection_scope_camil;
                break;
            case IR_THERMOMETER:
                pageCount = 7;
                iconId = R.drawable.tutorial_ir_small;
                stringId =  R.string.infrared_thermometer_camil;
                break;
            case STUD_FINDER:
                pageCount = 5;
                iconId = R.drawable.tutorial_stud_small;
                stringId = R.string.stud_finder_camil;
                break;
            case LDM:
                pageCount = 10;
                iconId = R.drawable.tutorial_ldm_small;
                stringId = R.string.laser_distance_measure_camil;
                break;
        }

        titleLabel.setText(stringId);
        titleIcon.setImageResource(iconId);

        disableText = findViewById(R.id.tutorial_disable);
        skipText = findViewById(R.id.tutorial_skip);
        prevButton = findViewById(R.id.tutorial_previous);
        nextButton = findViewById(R.id.tutorial_next);
        pagingDots = findViewById(R.id.tutorial_paging_dots_layout);

        disableText.setOnClickListener(clickListener);
        skipText.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        viewPager = findViewById(R.id.tutorial_pager);
        // The adapter copies pageCount here, so the switch above must set it first.
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), moduleId, pageCount);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePagingDots(position);

                if (position == 0) {
                    hideControls();
                } else if (position == pageCount - 1) {
                    showLastPageControls();
                } else {
                    showNextControls();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Sets up the controls for page 0 directly, since onPageSelected is not called for the
        // page that is shown first.
        hideControls();
    }

    /**
     * First-page state: the title and arrows are hidden and only disable and skip are offered.
     */
    private void hideControls() {
        titleView.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        disableText.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.VISIBLE);
    }

    private void showNextControls() {
        titleView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        disableText.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        nextButton.setImageResource(R.drawable.tutorial_goto_next);
    }

    /**
     * Same as showNextControls except that next shows a close icon; the click handler turns next
     * on this page into openLaserWarning.
     */
    private void showLastPageControls() {
        titleView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        disableText.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        nextButton.setImageResource(R.drawable.tutorial_close);
    }

    /**
     * The module id travels under the key "MODEL NUMBER ES". Calling finish keeps this tutorial
     * off the back stack, so back from the warning screen does not return here.
     */
    private void openLaserWarning() {
        Intent intent = new Intent(this, LaserWarningActivity.class);
        intent.putExtra("MODEL NUMBER ES", moduleId);
        intent.putExtra("warningScreen", warningScreen);
        startActivity(intent);
        finish();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is read before the switch on every click, so viewPager must already be set; all
            // the listened views exist only after onCreate assigns it.
            int currentItem = viewPager.getCurrentItem();

            switch (v.getId()) {
                case R.id.tutorial_header_menu:
                    finish();
                    break;
                case R.id.tutorial_disable:
                    AppSettings.setDeviceTutorial(TutorialActivity.this, module, false);
                    openLaserWarning();
                    break;
                case R.id.tutorial_skip:
                    openLaserWarning();
                    break;
                case R.id.tutorial_previous:
                    // Previous is hidden on page 0, so under normal use this does not go below the
                    // first page.
                    viewPager.setCurrentItem(currentItem - 1);
                    break;
                case R.id.tutorial_next:
                    currentItem = currentItem + 1;
                    // With pageCount 4, next on page 3 gives 4 == pageCount and leaves for the
                    // warning screen instead of paging.
                    if (currentItem == pageCount) {
                        openLaserWarning();
                    } else {
                        viewPager.setCurrentItem(currentItem);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
