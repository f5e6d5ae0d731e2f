/*
 * Lets the user pick an operating mode for one tool before its tutorial opens. onCreate reads the
 * tool's device id from the launching intent and shows that tool's icon and name. It may skip the
 * choice by applying a mode already stored in AppSettings. applyMode is where every chosen mode
 * ends up: it records the tool as accessed, saves the mode under that tool, opens the tutorial and
 * finishes. The third button instead starts WTDActivity for a result, and this screen closes when
 * that activity returns OK with closeActivity set.
 */
package com.vallalor.tti.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.audio.ToolType.HEAD_PHONES
import com.vallalor.tti.audio.ToolType.IR_THERMOMETER
import com.vallalor.tti.audio.ToolType.INSPECTION_SCOPE
import com.vallalor.tti.audio.ToolType.LDM
import com.vallalor.tti.audio.ToolType.LASER_LEVEL
import com.vallalor.tti.audio.ToolType.LASER_POINTER
import com.vallalor.tti.audio.ToolType.MOISTURE_METER
import com.vallalor.tti.audio.ToolType.STUD_FINDER
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.utils.AppUtilities
import com.obrenia.phoneworks.R
import com.obrenia.tti.databinding.ModeSelectionBinding

class ModeSelectionActivity : AppCompatActivity(), View.OnClickListener {
    lateinit var binding: ModeSelectionBinding
    private var moduleId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ModeSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.modeWtd.setOnClickListener(this)
        binding.modeBasic.setOnClickListener(this)
        binding.modeFull.setOnClickListener(this)
        binding.tutorialHeader.tutorialHeaderMenu.setOnClickListener(this)

        if (intent != null && intent.getBundleExtra("bundle") != null) {
            // Without a bundle moduleId stays 0, and Bundle.getInt also gives 0 for a missing
            // module key; -1 is used only if the second getBundleExtra returns null.
            moduleId = intent.getBundleExtra("bundle")?.getInt("module") ?: -1
        }
        when (ToolType.fromDeviceId(moduleId)) {
            LASER_POINTER -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_lp_big)
                binding.modeLabel.text = getString(R.string.laser_pointer_camil)
                // The laser pointer applies its stored mode on every visit, so the screen closes
                // at once without waiting for a choice.
                applyMode(AppSettings.getModeLP(this))
            }

            LASER_LEVEL -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_ll_big)
                binding.modeLabel.text = getString(R.string.laser_level_camil)
                // The remaining tools reuse their stored mode only once their id is among the
                // accessed modules, which applyMode adds; until then the buttons decide.
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeLL(this))
                }
            }

            MOISTURE_METER -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_mm_big)
                binding.modeLabel.text = getString(R.string.moisture_meter_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeMM(this))
                }
            }

            HEAD_PHONES -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_hp_big)
                binding.modeLabel.text = getString(R.string.earphones_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeHP(this))
                }
            }

            STUD_FINDER -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_stud_big)
                binding.modeLabel.text = getString(R.string.stud_finder_camil)
                // Stud finder applies its own stored mode immediately, as the laser pointer does.
                applyMode(AppSettings.getModeST(this))
            }

            INSPECTION_SCOPE -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_is_big)
                binding.modeLabel.text = getString(R.string.inspection_scope_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeIS(this))
                }
            }

            LDM -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_ldm_big)
                binding.modeLabel.text = getString(R.string.laser_distance_measure_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeLDM(this))
                }
            }

            IR_THERMOMETER -> {
                binding.modeIcon.setImageResource(R.drawable.tutorial_ir_big)
                binding.modeLabel.text = getString(R.string.infrared_thermometer_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeIR(this))
                }
            }
            else -> {}
        }
    }

    private fun applyMode(mode: AppSettings.OperatingMode) {
        // Recording access here is what lets later visits for the gated tools skip this screen.
        AppSettings.addModuleAccessed(this, moduleId)

        when (ToolType.fromDeviceId(moduleId)) {
            LASER_POINTER -> AppSettings.setModeLP(this, mode)
            LASER_LEVEL -> AppSettings.setModeLL(this, mode)
            MOISTURE_METER -> AppSettings.setModeMM(this, mode)
            HEAD_PHONES -> AppSettings.setModeHP(this, mode)
            STUD_FINDER -> AppSettings.setModeST(this, mode)
            INSPECTION_SCOPE -> AppSettings.setModeIS(this, mode)
            LDM -> AppSettings.setModeLDM(this, mode)
            IR_THERMOMETER -> AppSettings.setModeIR(this, mode)
            else -> {}
        }

        when (ToolType.fromDeviceId(moduleId)) {
            // The two laser tools always pass true as the third argument; every other tool passes
            // whether a headset is plugged in.
            LASER_POINTER, LASER_LEVEL -> {
                AppUtilities.openTutorial(this@ModeSelectionActivity, moduleId, true)
            }
            else -> {
                AppUtilities.openTutorial(this@ModeSelectionActivity, moduleId, AppUtilities.isHeadsetPlugged(this@ModeSelectionActivity))
            }
        }
        // The screen closes after every applied mode, including the automatic ones from onCreate.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9765 matches the request code used for WTDActivity in onClick; a result without
        // closeActivity, or with it false, keeps this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 9765) {
            if (data!!.extras!!.getBoolean("closeActivity", false)) {
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.mode_basic -> applyMode(AppSettings.OperatingMode.BASIC)
            R.id.mode_full -> applyMode(AppSettings.OperatingMode.FULL_FEATURE)
            // Unlike basic and full, this choice stores nothing here; only the returned result
            // decides whether the screen closes.
            R.id.mode_wtd -> startActivityForResult(
                Intent(this, WTDActivity::class.java),
                9765
            )
            // The header menu closes the screen without storing a mode or recording access.
            R.id.tutorial_header_menu -> finish()
        }
    }
}
