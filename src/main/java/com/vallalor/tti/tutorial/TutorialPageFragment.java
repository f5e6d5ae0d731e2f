/*
 * Builds one page of a per-tool tutorial for a ViewPager hosted by TutorialActivity. onCreateView
 * reads moduleId, position and lastPosition from the fragment arguments and maps moduleId to a
 * ToolType. It then picks one of three layouts: a start page, a final page of options, or a middle
 * page whose image, title and text depend on the tool and the position. The start page's button
 * calls goToNextPage to move the host's pager on by one. Each final-page option goes through
 * onFinalOptionClick to a video, a manual, a feedback dialog or launchClipActivity. The class has
 * no fields, so every page is rebuilt from its arguments each time its view is created.
 */
package com.vallalor.tti.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.tools.ldm.Measurement;
import com.vallalor.tti.tools.ldm.SimpleMeasurementCanvasView;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

/**
 * Each instance needs an arguments bundle before its view is created, because onCreateView calls
 * getInt on getArguments() directly. Any of the three int keys that is absent reads as 0, the
 * Bundle default, so a bundle with no position key builds the start page.
 */
public class TutorialPageFragment extends Fragment
{
    /**
     * Passes the chosen tutorial layout resource to ProjectOrClipActivity under the "layoutId"
     * extra. It starts through the host activity's startActivityForResult rather than the
     * fragment's own, so the result reaches the activity's onActivityResult with request code
     * 9765, not this fragment.
     */
    private void launchClipActivity(final int layoutId)
    {
        final Intent clipIntent = new Intent(getActivity(), ProjectOrClipActivity.class);
        clipIntent.putExtra("layoutId", layoutId);
        getActivity().startActivityForResult(clipIntent, 9765);
    }

    /**
     * Takes a View so it matches View.OnClickListener and can be passed as the method reference
     * this::goToNextPage. It casts the host to TutorialActivity to reach its public viewPager
     * field, so it only works while this fragment sits inside that activity.
     */
    private void goToNextPage(final View v)
    {
        final ViewPager viewPager = ((TutorialActivity)getActivity()).viewPager;
        // Moves one page forward from wherever the pager is now. For example, a click on the start
        // page at item 0 shows item 1, the first middle page.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Dispatches on the clicked view's id, so one shared listener serves all seven final options.
     * An id with no case here does nothing. Only the video and manual options use moduleId; the
     * feedback option ignores it.
     */
    private void onFinalOptionClick(final int moduleId, final View v)
    {
        switch (v.getId())
        {
            case R.id.tutorial_final_option_video:
                // moduleId comes from the lambda built in onCreateView, so the video opened
                // matches the tool this tutorial is for.
                SettingsBaseActivity.openVideo(getActivity(), moduleId);
                break;
            case R.id.tutorial_final_option_manual:
                SettingsBaseActivity.openManual(getActivity(), moduleId);
                break;
            case R.id.tutorial_final_option_project:
                // The project, sharing, clip and notes options all open the same activity; the
                // layout resource passed is the only difference between them.
                launchClipActivity(R.layout.activity_tutorial_create_project);
                break;
            case R.id.tutorial_final_option_sharing:
                launchClipActivity(R.layout.activity_tutorial_sharing_project);
                break;
            case R.id.tutorial_final_option_clip:
                launchClipActivity(R.layout.activity_tutorial_attach_clip);
                break;
            case R.id.tutorial_final_option_notes:
                launchClipActivity(R.layout.activity_tutorial_notes);
                break;
            case R.id.tutorial_final_option_feedback:
                AppUtilities.showFeedbackDialog(getActivity(), false);
                break;
        }
    }

    /**
     * The branch order decides the page type. Position 0 is tested first, so when lastPosition is
     * 1 the single page is the start page and the final page never appears. With lastPosition 5,
     * for example, page 0 is the start, pages 1 to 3 are middle pages and page 4 is the final
     * page.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final Bundle arguments = getArguments();
        final int moduleId = arguments.getInt("moduleId");
        // toolType drives all three switches below, so the same moduleId always yields the same
        // icon, final options and middle content.
        final ToolType toolType = ToolType.fromDeviceId(moduleId);
        final int position = arguments.getInt("position");
        // lastPosition acts as a page count here: the final page sits at lastPosition - 1, not at
        // lastPosition.
        final int lastPosition = arguments.getInt("lastPosition");

        final ViewGroup rootView;
        if (position == 0)
        {
            // attachToRoot is false because the ViewPager attaches the returned view itself;
            // container is passed only so the root's layout attributes resolve against it.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_start, container, false);
            final ImageView gsIcon = rootView.findViewById(R.id.tutorial_gs_icon);
            final TextView gsLabel = rootView.findViewById(R.id.tutorial_gs_label);

            // A ToolType without a case here keeps whatever icon and label the start layout
            // declares.
            switch (toolType)
            {
                case LDM:
                    gsIcon.setImageResource(R.drawable.tutorial_ldm_big);
                    gsLabel.setText(getString(R.string.laser_distance_measure_camil));
                    break;
                case LASER_LEVEL:
                    gsIcon.setImageResource(R.drawable.tutorial_ll_big);
                    gsLabel.setText(getString(R.string.laser_level_camil));
                    break;
                case HEAD_PHONES:
                    gsIcon.setImageResource(R.drawable.tutorial_hp_big);
                    gsLabel.setText(getString(R.string.earphones_camil));
                    break;
                case LASER_POINTER:
                    gsIcon.setImageResource(R.drawable.tutorial_lp_big);
                    gsLabel.setText(getString(R.string.laser_pointer_camil));
                    break;
                case INSPECTION_SCOPE:
                    gsIcon.setImageResource(R.drawable.tutorial_is_big);
                    gsLabel.setText(getString(R.string.inspection_scope_camil));
                    break;
                case STUD_FINDER:
                    gsIcon.setImageResource(R.drawable.tutorial_stud_big);
                    gsLabel.setText(getString(R.string.stud_finder_camil));
                    break;
                case MOISTURE_METER:
                    gsIcon.setImageResource(R.drawable.tutorial_mm_big);
                    gsLabel.setText(getString(R.string.moisture_meter_camil));
                    break;
                case IR_THERMOMETER:
                    gsIcon.setImageResource(R.drawable.tutorial_ir_big);
                    gsLabel.setText(getString(R.string.infrared_thermometer_camil));
                    break;
            }

            // The start page's only navigation advances the pager by one; the other pages get no
            // next button from this class.
            rootView.findViewById(R.id.tutorial_gs_next).setOnClickListener(this::goToNextPage);
        }
        else if (position == lastPosition - 1)
        {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_final, container, false);
            // One lambda serves every option and captures moduleId, so onFinalOptionClick receives
            // it without the fragment storing it in a field.
            final View.OnClickListener optionClickListener = v -> onFinalOptionClick(moduleId, v);

            // The video and manual options are TextViews themselves. The other five options are
            // containers that each hold their own child with id tutorial_final_option_text.
            final TextView videoOption = rootView.findViewById(R.id.tutorial_final_option_video);
            videoOption.setText(getString(R.string.tutorial_final_option_video));
            videoOption.setOnClickListener(optionClickListener);

            final TextView manualOption = rootView.findViewById(R.id.tutorial_final_option_manual);
            manualOption.setText(getString(R.string.tutorial_final_option_manual));
            manualOption.setOnClickListener(optionClickListener);

            // The inner label is looked up inside projectOption, not rootView. Five containers
            // share the same inner id, and a lookup from the root would return the first match
            // only.
            final View projectOption = rootView.findViewById(R.id.tutorial_final_option_project);
            ((TextView) projectOption.findViewById(R.id.tutorial_final_option_text)).setText(getString(R.string.tutorial_final_option_project));
            projectOption.setOnClickListener(optionClickListener);

            // Same per-container lookup as the project option, so each label lands in its own row.
            final View sharingOption = rootView.findViewById(R.id.tutorial_final_option_sharing);
            ((TextView) sharingOption.findViewById(R.id.tutorial_final_option_text)).setText(getString(R.string.tutorial_final_option_sharing));
            sharingOption.setOnClickListener(optionClickListener);

            final View clipOption = rootView.findViewById(R.id.tutorial_final_option_clip);
            ((TextView) clipOption.findViewById(R.id.tutorial_final_option_text)).setText(getString(R.string.tutorial_final_option_clip));
            clipOption.setOnClickListener(optionClickListener);

            final View notesOption = rootView.findViewById(R.id.tutorial_final_option_notes);
            ((TextView) notesOption.findViewById(R.id.tutorial_final_option_text)).setText(getString(R.string.tutorial_final_option_notes));
            notesOption.setOnClickListener(optionClickListener);

            // Feedback stays visible for every tool, because no case in the switch below hides it.
            final View feedbackOption = rootView.findViewById(R.id.tutorial_final_option_feedback);
            ((TextView) feedbackOption.findViewById(R.id.tutorial_final_option_text)).setText(getString(R.string.tutorial_final_option_feedback));
            feedbackOption.setOnClickListener(optionClickListener);

            // Case order doesn't matter in a Java switch, so the leading default only covers tools
            // not listed. LASER_POINTER and STUD_FINDER keep video, manual and feedback;
            // HEAD_PHONES and MOISTURE_METER lose only the clip option. GONE also frees the hidden
            // rows' space, so the remaining options close up.
            switch (toolType)
            {
                default:
                    break;
                case LASER_POINTER:
                case STUD_FINDER:
                    projectOption.setVisibility(View.GONE);
                    sharingOption.setVisibility(View.GONE);
                    clipOption.setVisibility(View.GONE);
                    notesOption.setVisibility(View.GONE);
                    break;
                case HEAD_PHONES:
                case MOISTURE_METER:
                    clipOption.setVisibility(View.GONE);
                    break;
            }
        }
        else
        {
            // Every position between the first and the last page gets this middle layout, filled
            // below by tool and position.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_middle, container, false);
            //noinspection ConstantConditions
            final LinearLayout middleContainer = rootView.findViewById(R.id.tutorial_middle_container);

            // Inflated with a null parent, so any layout attributes on this layout's root are
            // dropped. addView then gives it the container's default LinearLayout params.
            final LinearLayout imgTitleText = (LinearLayout) inflater.inflate(R.layout.fragment_tutorial_img_title_text, null, false);
            final ImageView itt_img = imgTitleText.findViewById(R.id.tutorial_itt_img);
            final TextView itt_title = imgTitleText.findViewById(R.id.tutorial_itt_title);
            final TextView itt_text = imgTitleText.findViewById(R.id.tutorial_itt_text);
            middleContainer.addView(imgTitleText);

            // These two lines set the baseline for every middle page: image shown, LDM diagram
            // block hidden. Only LDM pages 2 and 7 change it.
            itt_img.setVisibility(View.VISIBLE);
            imgTitleText.findViewById(R.id.tutorial_ldm_layout).setVisibility(View.GONE);

            // A tool and position pair with no case keeps the layout's default image, title and
            // text. LASER_POINTER, for example, only fills positions 1 and 2, so a lastPosition of
            // 4 (pages 0 to 3) covers its content exactly.
            switch (toolType)
            {
                case LDM:
                    // LDM has the most middle pages here, positions 1 through 8, so a full LDM
                    // tutorial needs lastPosition 10.
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_ldm_point_of_reading);
                            itt_title.setText(R.string.tutorial_ldm_title_1);
                            itt_text.setText(R.string.tutorial_ldm_text_1);
                            break;
                        case 2:
                        {
                            // Page 2 shows no image and empty body text. The four shape rows
                            // appended below take their place.
                            itt_img.setVisibility(View.GONE);
                            itt_title.setText(R.string.tutorial_ldm_title_2);
                            itt_text.setText("");

                            // The same widget layout is inflated four times, so every row has the
                            // same child ids. Each row's canvas and label are therefore found
                            // through that row's own view, not the parent. The rows show line,
                            // area (square), volume (cube) and triangle.
                            final View smLine1 = inflater.inflate(R.layout.widget_tutorial_ldm_select_measurement, null, false);
                            final View smLine2 = inflater.inflate(R.layout.widget_tutorial_ldm_select_measurement, null, false);
                            final View smLine3 = inflater.inflate(R.layout.widget_tutorial_ldm_select_measurement, null, false);
                            final View smLine4 = inflater.inflate(R.layout.widget_tutorial_ldm_select_measurement, null, false);

                            ((SimpleMeasurementCanvasView) smLine1.findViewById(R.id.tutorial_ldm_sm_measurement)).setShapeAndColor(Measurement.ShapeType.LINE, android.R.color.white);
                            ((TextView) smLine1.findViewById(R.id.tutorial_ldm_sm_text)).setText(R.string.tutorial_ldm_text_line);

                            ((SimpleMeasurementCanvasView) smLine2.findViewById(R.id.tutorial_ldm_sm_measurement)).setShapeAndColor(Measurement.ShapeType.SQUARE, R.color.yello_green);
                            ((TextView) smLine2.findViewById(R.id.tutorial_ldm_sm_text)).setText(R.string.tutorial_ldm_text_area);

                            ((SimpleMeasurementCanvasView) smLine3.findViewById(R.id.tutorial_ldm_sm_measurement)).setShapeAndColor(Measurement.ShapeType.CUBE, android.R.color.white);
                            ((TextView) smLine3.findViewById(R.id.tutorial_ldm_sm_text)).setText(R.string.tutorial_ldm_text_volume);

                            ((SimpleMeasurementCanvasView) smLine4.findViewById(R.id.tutorial_ldm_sm_measurement)).setShapeAndColor(Measurement.ShapeType.TRIANGLE, android.R.color.white);
                            ((TextView) smLine4.findViewById(R.id.tutorial_ldm_sm_text)).setText(R.string.tutorial_ldm_text_triangle);

                            // LinearLayout.addView appends at the end, so the rows appear after
                            // the title and text in this order. The area row is the only one given
                            // the yello_green color; the others get android white.
                            imgTitleText.addView(smLine1);
                            imgTitleText.addView(smLine2);
                            imgTitleText.addView(smLine3);
                            imgTitleText.addView(smLine4);

                            break;
                        }
                        case 3:
                            // LDM pages 3 to 6 reuse drawables whose names carry other tools'
                            // prefixes (lp, hp, ll), so replacing one of those images changes
                            // several tutorials at once.
                            itt_img.setImageResource(R.drawable.tutorial_lp_laser_on_off);
                            itt_title.setText(R.string.tutorial_ldm_title_3);
                            itt_text.setText(R.string.tutorial_ldm_text_3);
                            break;
                        case 4:
                            itt_img.setImageResource(R.drawable.tutorial_hp_record);
                            itt_title.setText(R.string.tutorial_ldm_title_4);
                            itt_text.setText(R.string.tutorial_ldm_text_4);
                            break;
                        case 5:
                            itt_img.setImageResource(R.drawable.tutorial_ll_camera_on_off);
                            itt_title.setText(R.string.tutorial_ldm_title_5);
                            itt_text.setText(R.string.tutorial_ldm_text_5);
                            break;
                        case 6:
                            itt_img.setImageResource(R.drawable.tutorial_ll_save_readings);
                            itt_title.setText(R.string.tutorial_ldm_title_6);
                            itt_text.setText(R.string.tutorial_ldm_text_6);
                            break;
                        case 7:
                            // The LDM diagram block replaces the image; it is only visible on this
                            // page, because it is hidden above on every other.
                            itt_img.setVisibility(View.GONE);
                            // This is the only place the diagram block becomes visible, and it is
                            // inside the tutorial_img_title_text child just inflated.
                            imgTitleText.findViewById(R.id.tutorial_ldm_layout).setVisibility(View.VISIBLE);
                            itt_title.setText(R.string.tutorial_ldm_title_7);
                            itt_text.setText(R.string.tutorial_ldm_text_7);
                            break;
                        case 8:
                            // The last LDM middle page shows the drawing image with its own title
                            // and text.
                            itt_img.setImageResource(R.drawable.tutorial_ldm_drawing);
                            itt_title.setText(R.string.tutorial_ldm_title_8);
                            itt_text.setText(R.string.tutorial_ldm_text_8);
                            break;
                    }
                    break;
                case LASER_LEVEL:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_ll_level_indicator);
                            itt_title.setText(R.string.tutorial_ll_title_1);
                            itt_text.setText(R.string.tutorial_ll_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_lp_laser_on_off);
                            itt_title.setText(R.string.tutorial_ll_title_2);
                            itt_text.setText(R.string.tutorial_ll_text_2);
                            break;
                        case 3:
                            itt_img.setImageResource(R.drawable.tutorial_ll_camera_on_off);
                            // The title here reuses tutorial_ldm_title_5, and positions 4 and 5
                            // use IR title strings. Editing those shared strings changes the text
                            // on other tools' pages too.
                            itt_title.setText(R.string.tutorial_ldm_title_5);
                            itt_text.setText(R.string.tutorial_ll_text_3);
                            break;
                        case 4:
                            itt_img.setImageResource(R.drawable.tutorial_hp_record);
                            itt_title.setText(R.string.tutorial_ir_title_4);
                            itt_text.setText(R.string.tutorial_ll_text_4);
                            break;
                        case 5:
                            itt_img.setImageResource(R.drawable.tutorial_ll_save_readings);
                            itt_title.setText(R.string.tutorial_ir_title_5);
                            itt_text.setText(R.string.tutorial_ll_text_5);
                            break;
                    }
                    break;
                // HEAD_PHONES fills only positions 1 to 3.
                case HEAD_PHONES:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_hp_insert);
                            itt_title.setText(R.string.tutorial_hp_title_1);
                            itt_text.setText(R.string.tutorial_hp_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_hp_graph);
                            itt_title.setText(R.string.tutorial_hp_title_2);
                            itt_text.setText(R.string.tutorial_hp_text_2);
                            break;
                        case 3:
                            // The record image shown here is also used by LDM, LASER_LEVEL,
                            // LASER_POINTER and MOISTURE_METER pages.
                            itt_img.setImageResource(R.drawable.tutorial_hp_record);
                            itt_title.setText(R.string.tutorial_hp_title_3);
                            itt_text.setText(R.string.tutorial_hp_text_3);
                            break;
                    }
                    break;
                case LASER_POINTER:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_hp_record);
                            itt_title.setText(R.string.tutorial_lp_title_1);
                            itt_text.setText(R.string.tutorial_lp_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_lp_level_pointer);
                            itt_title.setText(R.string.tutorial_lp_title_2);
                            itt_text.setText(R.string.tutorial_lp_text_2);
                            break;
                    }
                    break;
                // INSPECTION_SCOPE fills positions 1 to 6. Position 4 borrows the IR camera image
                // and the IR title 4 string.
                case INSPECTION_SCOPE:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_is_power);
                            itt_title.setText(R.string.tutorial_is_title_1);
                            itt_text.setText(R.string.tutorial_is_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_is_photo_video);
                            itt_title.setText(R.string.tutorial_is_title_2);
                            itt_text.setText(R.string.tutorial_is_text_2);
                            break;
                        case 3:
                            itt_img.setImageResource(R.drawable.tutorial_is_torch);
                            itt_title.setText(R.string.tutorial_is_title_3);
                            itt_text.setText(R.string.tutorial_is_text_3);
                            break;
                        case 4:
                            itt_img.setImageResource(R.drawable.tutorial_ir_camera_on);
                            itt_title.setText(R.string.tutorial_ir_title_4);
                            itt_text.setText(R.string.tutorial_is_text_4);
                            break;
                        case 5:
                            itt_img.setImageResource(R.drawable.tutorial_is_video_on);
                            itt_title.setText(R.string.tutorial_is_title_5);
                            itt_text.setText(R.string.tutorial_is_text_5);
                            break;
                        case 6:
                            itt_img.setImageResource(R.drawable.tutorial_ll_save_readings);
                            itt_title.setText(R.string.tutorial_is_title_6);
                            itt_text.setText(R.string.tutorial_is_text_6);
                            break;
                    }
                    break;
                // STUD_FINDER fills positions 1 to 3, and the final page hides four of its
                // options.
                case STUD_FINDER:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_stud_calibrate);
                            itt_title.setText(R.string.tutorial_stud_title_1);
                            // Resolves the string through the host activity's resources before
                            // setting it. The other cases instead pass the resource id to setText.
                            itt_text.setText(getActivity().getString(R.string.tutorial_stud_text_1));
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_stud_find_center);
                            itt_title.setText(R.string.tutorial_stud_title_2);
                            itt_text.setText(R.string.tutorial_stud_text_2);
                            break;
                        case 3:
                            // Clears the image but leaves the view VISIBLE. Unlike LDM page 2,
                            // which uses GONE, the view stays in the layout with no content.
                            itt_img.setImageBitmap(null);
                            itt_title.setText(R.string.tutorial_stud_title_3);
                            itt_text.setText(R.string.tutorial_stud_text_3);
                            break;
                    }
                    break;
                // MOISTURE_METER pages 3 and 4 reuse the LDM title 5 and IR title 5 strings, so
                // these pages share headings with other tools.
                case MOISTURE_METER:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_mm_select_material);
                            itt_title.setText(R.string.tutorial_mm_title_1);
                            itt_text.setText(R.string.tutorial_mm_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_hp_record);
                            itt_title.setText(R.string.tutorial_mm_title_2);
                            itt_text.setText(R.string.tutorial_mm_text_2);
                            break;
                        case 3:
                            itt_img.setImageResource(R.drawable.tutorial_ll_camera_on_off);
                            // Shared title string, also used by LASER_LEVEL and IR_THERMOMETER
                            // position 3.
                            itt_title.setText(R.string.tutorial_ldm_title_5);
                            itt_text.setText(R.string.tutorial_mm_text_3);
                            break;
                        case 4:
                            itt_img.setImageResource(R.drawable.tutorial_ll_save_readings);
                            itt_title.setText(R.string.tutorial_ir_title_5);
                            itt_text.setText(R.string.tutorial_mm_text_4);
                            break;
                        case 5:
                            itt_img.setImageResource(R.drawable.tutorial_mm_graph);
                            itt_title.setText(R.string.tutorial_mm_title_5);
                            itt_text.setText(R.string.tutorial_mm_text_5);
                            break;
                    }
                    break;
                // IR_THERMOMETER fills positions 1 to 5, and three of its images (positions 1, 3
                // and 5) are reused from other tools.
                case IR_THERMOMETER:
                    switch (position)
                    {
                        case 1:
                            itt_img.setImageResource(R.drawable.tutorial_lp_laser_on_off);
                            itt_title.setText(R.string.tutorial_ir_title_1);
                            itt_text.setText(R.string.tutorial_ir_text_1);
                            break;
                        case 2:
                            itt_img.setImageResource(R.drawable.tutorial_ir_min_max_readings);
                            itt_title.setText(R.string.tutorial_ir_title_2);
                            itt_text.setText(R.string.tutorial_ir_text_2);
                            break;
                        case 3:
                            itt_img.setImageResource(R.drawable.tutorial_ll_camera_on_off);
                            // Same shared title string as LASER_LEVEL and MOISTURE_METER position
                            // 3.
                            itt_title.setText(R.string.tutorial_ldm_title_5);
                            itt_text.setText(R.string.tutorial_ir_text_3);
                            break;
                        case 4:
                            itt_img.setImageResource(R.drawable.tutorial_ir_camera_on);
                            itt_title.setText(R.string.tutorial_ir_title_4);
                            itt_text.setText(R.string.tutorial_ir_text_4);
                            break;
                        case 5:
                            itt_img.setImageResource(R.drawable.tutorial_ll_save_readings);
                            itt_title.setText(R.string.tutorial_ir_title_5);
                            itt_text.setText(R.string.tutorial_ir_text_5);
                            break;
                    }
                    break;
            }
        }

        // The view is returned unattached, since every inflate above passed attachToRoot false;
        // the ViewPager adds it to its hierarchy.
        return rootView;
    }
}
