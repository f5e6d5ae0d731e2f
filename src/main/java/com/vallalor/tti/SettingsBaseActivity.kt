/*
 * Shared behaviour for the per-tool settings screens: a mode label that offers a Basic or Full
 * Feature choice, checkboxes that ask for storage permission, and helpers that open manuals and
 * videos. Subclasses call initModeView and then updateModeText. A choice made in the context menu
 * is saved to the preference for the concrete subclass type, and that screen's visibility is
 * refreshed. Picking a different mode sets modeChanged. onBackPressed reads it to show a short
 * progress dialog and return RESULT_OK with a "restartActivity" extra. The companion helpers send
 * users in supported countries to MaterialActivity and everyone else to AppUtilities or a video
 * list dialog.
 */
package com.vallalor.tti

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrenia.phoneworks.R
import com.vallalor.tti.audio.ToolType
import com.vallalor.tti.productdata.Product
import com.vallalor.tti.productdata.ProductRepository
import com.vallalor.tti.productdata.Video
import com.vallalor.tti.regiondata.CountryUtil
import com.vallalor.tti.settings.AppSettings
import com.vallalor.tti.tools.headphone.HeadPhonesSettingsActivity
import com.vallalor.tti.tools.inspectionscope.InspectionScopeSettingsActivity
import com.vallalor.tti.tools.irthermometer.IRThermometerSettingsActivity
import com.vallalor.tti.tools.laserlevel.LaserLevelSettingsActivity
import com.vallalor.tti.tools.laserpointer.LaserPointerSettingsActivity
import com.vallalor.tti.tools.ldm.LDMSettingsActivity
import com.vallalor.tti.tools.moisture.MaterialActivity
import com.vallalor.tti.tools.moisture.MoistureMeterSettingsActivity
import com.vallalor.tti.tools.stud.StudSettingsActivity
import com.vallalor.tti.utils.AppUtilities
import com.vallalor.tti.utils.DialogUtils
import com.vallalor.tti.utils.PermissionHelper
import com.vallalor.tti.utils.PermissionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open base class; every branch that depends on the tool type tests the runtime subclass with
 * "is", so a subclass not listed falls through to the generic or default path.
 */
open class SettingsBaseActivity : AppCompatActivity() {

    /**
     * Set only by initModeView, which must run before onContextItemSelected or updateModeText, or
     * the lateinit access throws.
     */
    protected lateinit var modeView: TextView

    /**
     * A tap on the mode label is turned into a long click, which shows the context menu registered
     * in initModeView. A tap on the manual row opens the manual for moduleId, and taps on other
     * views are ignored.
     */
    @JvmField
    protected val modeClickListener = View.OnClickListener {
        if (it?.id == R.id.settings_device_mode) {
            it?.performLongClick()
        } else if (it?.id == R.id.rl_manual) {
            openManual(this, moduleId)
        }
    }

    /**
     * Only ever set to true, so choosing a different mode and then choosing the original again
     * still counts as a change when going back.
     */
    private var modeChanged = false

    /**
     * Maps the concrete subclass to its ToolType device id; any other subclass gets -1, which
     * openManual receives unchanged.
     */
    private val moduleId: Int
        get() = when (this) {
            is LaserPointerSettingsActivity -> ToolType.LASER_POINTER.deviceId
            is LaserLevelSettingsActivity -> ToolType.LASER_LEVEL.deviceId
            is HeadPhonesSettingsActivity -> ToolType.HEAD_PHONES.deviceId
            is MoistureMeterSettingsActivity -> ToolType.MOISTURE_METER.deviceId
            is InspectionScopeSettingsActivity -> ToolType.INSPECTION_SCOPE.deviceId
            is IRThermometerSettingsActivity -> ToolType.IR_THERMOMETER.deviceId
            is StudSettingsActivity -> ToolType.STUD_FINDER.deviceId
            is LDMSettingsActivity -> ToolType.LDM.deviceId
            else -> -1
        }

    /**
     * Registering the label for a context menu is what lets performLongClick in modeClickListener
     * open the menu built in onCreateContextMenu.
     */
    protected fun initModeView() {
        modeView = findViewById(R.id.settings_device_mode)
        modeView.setOnClickListener(modeClickListener)
        registerForContextMenu(modeView)
    }

    /**
     * The listener casts the clicked view to CheckBox, so the view passed here has to be a
     * CheckBox.
     */
    fun bindStorageCheckBox(view: View, prefKey: String) {
        view.setOnClickListener(StorageCheckBoxListener(prefKey))
    }

    override fun onBackPressed() {
        if (modeChanged) {
            // show progress dialog
            val progressDialog = DialogUtils.FACTORY.createProgressDialog(this, R.string.setting_up_module)
            progressDialog.show()

            // wait 1 second & dismiss the dialog
            lifecycleScope.launch(Dispatchers.Default) {
                delay(1000)

                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    val output = Intent()
                    // This branch only runs when modeChanged is true, so the caller always
                    // receives true here.
                    output.putExtra("restartActivity", modeChanged)
                    setResult(Activity.RESULT_OK, output)
                    finish()
                }
            }

        } else {
            finish()
        }
    }

    private inner class StorageCheckBoxListener(val prefKey: String) : View.OnClickListener {

        override fun onClick(v: View) {
            val checkbox = v as CheckBox
            // Only checking the box asks for storage permission. The preference is written as true
            // only in the grant callback, and unchecking stores false at once.
            if (checkbox.isChecked) {
                PermissionHelper.requestPermission(this@SettingsBaseActivity, PermissionType.STORAGE) {
                    checkbox.isChecked = true
                    AppSettings.setBooleanPref(this@SettingsBaseActivity, prefKey, true)
                }
            } else {
                AppSettings.setBooleanPref(this@SettingsBaseActivity, prefKey, false)
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // check for the previous text
        if (modeView.text.toString() != item.title.toString()) {
            modeChanged = true
        }

        // set the mode name on the main UI
        modeView.text = item.title.toString()

        // set the mode
        var mode: AppSettings.OperatingMode? = null
        when (item.itemId) {
            R.id.menu_mode_basic -> mode = AppSettings.OperatingMode.BASIC
            R.id.menu_mode_full -> mode = AppSettings.OperatingMode.FULL_FEATURE
            else -> return super.onContextItemSelected(item)
        }
        // Each tool stores its mode under its own setter. The refresh calls resolve on the
        // smart-cast subclass, and the laser pointer and stud finder screens have no refresh step.
        if (this is LaserPointerSettingsActivity) {
            AppSettings.setModeLP(this, mode)
        } else if (this is LaserLevelSettingsActivity) {
            AppSettings.setModeLL(this, mode)
            refreshBasicModeVisibility()
        } else if (this is HeadPhonesSettingsActivity) {
            AppSettings.setModeHP(this, mode)
            refreshSeekBarVisibility()
        }else if (this is MoistureMeterSettingsActivity) {
            AppSettings.setModeMM(this, mode)
            refreshLayoutVisibility()
        } else if (this is InspectionScopeSettingsActivity) {
            AppSettings.setModeIS(this, mode)
            refreshBasicModeVisibility()
        } else if (this is IRThermometerSettingsActivity) {
            AppSettings.setModeIR(this, mode)
            refreshSettingsVisibility()
        } else if (this is StudSettingsActivity) {
            AppSettings.setModeST(this, mode)
        } else if (this is LDMSettingsActivity) {
            AppSettings.setModeLDM(this, mode)
            refreshVisibility()
        }

        // return true to show selection
        return true
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        val inflater = menuInflater
        // check for my menu item
        if (v?.id == R.id.settings_device_mode) {
            inflater.inflate(R.menu.menu_mode, menu)
        }
    }

    protected fun updateModeText() {
        // The generic mode is the fallback for subclasses not listed below. If the mode is neither
        // BASIC nor FULL_FEATURE, the label keeps its current text.
        var mode = AppSettings.getMode(this)
        if (this is LaserPointerSettingsActivity) {
            mode = AppSettings.getModeLP(this)
        } else if (this is LaserLevelSettingsActivity) {
            mode = AppSettings.getModeLL(this)
        } else if (this is HeadPhonesSettingsActivity) {
            mode = AppSettings.getModeHP(this)
        }else if (this is MoistureMeterSettingsActivity) {
            mode = AppSettings.getModeMM(this)
        } else if (this is InspectionScopeSettingsActivity) {
            mode = AppSettings.getModeIS(this)
        } else if (this is IRThermometerSettingsActivity) {
            mode = AppSettings.getModeIR(this)
        } else if (this is StudSettingsActivity) {
            mode = AppSettings.getModeST(this)
        } else if (this is LDMSettingsActivity) {
            mode = AppSettings.getModeLDM(this)
        }

        when (mode) {
            AppSettings.OperatingMode.BASIC -> modeView.setText(R.string.basic)
            AppSettings.OperatingMode.FULL_FEATURE -> modeView.setText(R.string.full_feature)
            else -> {
            }
        }
    }

    companion object {
        @JvmStatic
        fun openPdfInBrowser(context: Context, pdfUrl: String) {
            // Wraps the given PDF address as the url parameter of an embedded viewer page and
            // shows it in WebViewActivity under the "WebLink" extra.
            val googleDocsUrl = "http://docs.google.com/gview?embedded=true&url=$pdfUrl"
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("WebLink", googleDocsUrl)
            context.startActivity(intent)
        }

        @JvmStatic
        fun openManual(context: Activity, module: Int) {
            // In supported countries this opens MaterialActivity with a language list and MANUAL
            // as the feedback type, sliding up over the current screen. Otherwise AppUtilities
            // handles the manual for the module id.
            if (CountryUtil.isSupportedCountry(context)) {
                val manualIntent = Intent(context, MaterialActivity::class.java)
                manualIntent.putExtra(
                    "listItemKey",
                    MaterialActivity.MaterialType.LANGUAGES
                )
                manualIntent.putExtra(
                    "selectForFeedback",
                    MaterialActivity.FeedbackType.MANUAL
                )
                manualIntent.putExtra("module", module)
                context.startActivity(manualIntent)
                context.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
            } else {
                AppUtilities.openManual(context, module)
            }
        }

        @JvmStatic
        fun openVideo(context: Activity, module: Int) {
            // Same routing as openManual but with the VIDEO feedback type. Unsupported countries
            // get a dialog built from the product that ProductRepository finds for the module id.
            if (CountryUtil.isSupportedCountry(context)) {
                val videoIntent = Intent(context, MaterialActivity::class.java)
                videoIntent.putExtra(
                    "listItemKey",
                    MaterialActivity.MaterialType.LANGUAGES
                )
                videoIntent.putExtra(
                    "selectForFeedback",
                    MaterialActivity.FeedbackType.VIDEO
                )
                videoIntent.putExtra("module", module)
                context.startActivity(videoIntent)
                context.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
            } else
                showVideoList(context, ProductRepository.getProductByType(context, module))
        }

        /**
         * Both branches end in a call that returns Unit, so the expression body returns Unit. A
         * null product shows the "manual not available" toast instead of a dialog.
         */
        @JvmStatic
        fun showVideoList(
            context: Context,
            product: Product?
        ) = if (product != null) {
            val list = product.videos!!
            // Each row prefers the video description and falls back to its title; for example, a
            // video with no description and the title "Setup" is listed as "Setup".
            val strings = Array(list.size) { index -> list[index].description ?: list[index].title }

            AlertDialog.Builder(context).apply {
                setCancelable(true)
                setTitle(context.getString(R.string.select_manual))
                setAdapter(
                    ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, strings),
                    VideoItemClickListener(context, list)
                )
            }.create().show()
        } else {
            Toast.makeText(context, context.getString(R.string.manual_not_available), Toast.LENGTH_LONG).show()
        }
    }
    /**
     * The dialog passes the clicked row position as i. The rows were built from the same list in
     * the same order, so list[i] is the chosen video and its url is opened.
     */
    private class VideoItemClickListener(private val context: Context, private val list: List<Video>) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, i: Int) {
            val video = list[i]
            AppUtilities.openUrl(context, video.url)
        }
    }
}
