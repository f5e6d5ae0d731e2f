package com.vallalor.tti.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.audio.ToolType.Headphones
import com.vallalor.tti.audio.ToolType.Infrared_Thermometer
import com.vallalor.tti.audio.ToolType.Inspection_Scope
import com.vallalor.tti.audio.ToolType.Laser_Distance_Measure
import com.vallalor.tti.audio.ToolType.Laser_Level
import com.vallalor.tti.audio.ToolType.Laser_Pointer
import com.vallalor.tti.audio.ToolType.Moisture_Meter
import com.vallalor.tti.audio.ToolType.Stud_Finder
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.utils.AppUtilities
import com.obrenia.phoneworks.R
import com.obrenia.tti.databinding.ActivityModeSelectionBinding

/**
 * Lets the user choose an operating mode for the selected tool, stores it, and opens that tool's
 * tutorial.
 */
class ModeSelectionActivity : AppCompatActivity(), View.OnClickListener {
    lateinit var binding: ActivityModeSelectionBinding
    private var moduleId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityModeSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.modeWtd.setOnClickListener(this)
        binding.modeBasic.setOnClickListener(this)
        binding.modeFull.setOnClickListener(this)
        binding.tutorialHeader.tutorialHeaderMenu.setOnClickListener(this)

        // Without a "bundle" extra, moduleId remains 0; a bundle without "module" gives 0 from
        // getInt, not -1.
        if (intent != null && intent.getBundleExtra("bundle") != null) {
            moduleId = intent.getBundleExtra("bundle")?.getInt("module") ?: -1
        }
        when (ToolType.fromId(moduleId)) {
            Laser_Pointer -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_lp_big)
                binding.modeLabel.text = getString(R.string.laser_pointer_camil)
                // Laser pointer applies its stored mode immediately, so this screen finishes right
                // away.
                applyMode(AppSettings.getModeLP(this))
            }

            Laser_Level -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_ll_big)
                binding.modeLabel.text = getString(R.string.laser_level_camil)
                // Other tools skip the choice only after they have been accessed before; a first
                // visit keeps the screen open.
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeLL(this))
                }
            }

            Moisture_Meter -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_mm_big)
                binding.modeLabel.text = getString(R.string.moisture_meter_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeMM(this))
                }
            }

            Headphones -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_hp_big)
                binding.modeLabel.text = getString(R.string.earphones_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeHP(this))
                }
            }

            Stud_Finder -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_stud_big)
                binding.modeLabel.text = getString(R.string.stud_finder_camil)
                // Stud finder reads the laser pointer mode but saves it through setModeST.
                applyMode(AppSettings.getModeLP(this))
            }

            Inspection_Scope -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_is_big)
                binding.modeLabel.text = getString(R.string.inspection_scope_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeIS(this))
                }
            }

            Laser_Distance_Measure -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_ldm_big)
                binding.modeLabel.text = getString(R.string.laser_distance_measure_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeLDM(this))
                }
            }

            Infrared_Thermometer -> {
                binding.modeImage.setImageResource(R.drawable.tutorial_ir_big)
                binding.modeLabel.text = getString(R.string.infrared_thermometer_camil)
                if (AppSettings.getModulesAccessed(this).contains("" + moduleId)) {
                    applyMode(AppSettings.getModeIR(this))
                }
            }
            else -> {}
        }
    }

    private fun applyMode(mode: AppSettings.OperatingMode) {
        // Recording the access here is what lets later visits skip this screen.
        AppSettings.addModuleAccessed(this, moduleId)

        when (ToolType.fromId(moduleId)) {
            Laser_Pointer -> AppSettings.setModeLP(this, mode)
            Laser_Level -> AppSettings.setModeLL(this, mode)
            Moisture_Meter -> AppSettings.setModeMM(this, mode)
            Headphones -> AppSettings.setModeHP(this, mode)
            Stud_Finder -> AppSettings.setModeST(this, mode)
            Inspection_Scope -> AppSettings.setModeIS(this, mode)
            Laser_Distance_Measure -> AppSettings.setModeLDM(this, mode)
            Infrared_Thermometer -> AppSettings.setModeIR(this, mode)
            else -> {}
        }

        when (ToolType.fromId(moduleId)) {
            Laser_Pointer, Laser_Level -> {
                // Laser pointer and level always pass true; other tools pass the headset state.
                AppUtilities.openTutorial(this@ModeSelectionActivity, moduleId, true)
            }
            else -> {
                AppUtilities.openTutorial(this@ModeSelectionActivity, moduleId, AppUtilities.isHeadsetPlugged(this@ModeSelectionActivity))
            }
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9765 matches the request code used to start WTDActivity; it finishes too when it sends
        // back closeActivity.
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
            R.id.mode_wtd -> startActivityForResult(
                Intent(this, WTDActivity::class.java),
                9765
            )
            R.id.tutorial_header_menu -> finish()
        }
    }
}
