package com.vallalor.tti.audio;

import com.obrenia.phoneworks.R;

import java.util.Arrays;
import java.util.List;

/**
 * The tools of the menu, declared in menu grid order so that a grid position is the ordinal. The
 * device id is what screens hand each other and what the settings keys carry; 0 is no tool. A
 * headset tool's identify frame carries its device id as its mode.
 */
public enum ToolType {
    /**
     * Keep this order. Grid positions are ordinals, and NONE must stay last because listAll cuts
     * the list at NONE's ordinal.
     */
    LDM(1, R.drawable.tutorial_ldm_small, R.string.laser_distance_measure_camil, false, "LDM-1000", "1000"),
    LASER_POINTER(2, R.drawable.tutorial_lp_small, R.string.laser_pointer_camil, false, "LP-1500", "1500"),
    LASER_LEVEL(3, R.drawable.tutorial_ll_small, R.string.laser_level_camil, false, "LL-1600", "1600"),
    IR_THERMOMETER(4, R.drawable.tutorial_ir_small, R.string.infrared_thermometer_camil, false, "IR-2000", "2000"),
    // The moisture screen has no plug-in prompt of its own, so it opens only for an identified tool.
    MOISTURE_METER(5, R.drawable.tutorial_mm_small, R.string.moisture_meter_camil, true, "MM-3000", "3000"),
    STUD_FINDER(6, R.drawable.tutorial_stud_small, R.string.stud_finder_camil, false, "SF-5500", "5500"),
    INSPECTION_SCOPE(7, R.drawable.tutorial_is_small, R.string.inspection_scope_camil, false, "IS-5000", "5000"),
    HEAD_PHONES(8, R.drawable.tutorial_hp_small, R.string.earphones_camil, false, "HP-8000", "8000"),
    /**
     * NONE has no icon (0) and device id 0. fromDeviceId falls back to it.
     */
    NONE(0, 0, R.string.empty_str, false, "", "");

    private final int deviceId;
    private final int iconRes;
    private final int labelRes;
    private final boolean locked;
    private final String serialPrefix;
    private final String modelCode;

    ToolType(int deviceId, int iconRes, int labelRes, boolean locked, String serialPrefix, String modelCode) {
        this.deviceId = deviceId;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.locked = locked;
        this.serialPrefix = serialPrefix;
        this.modelCode = modelCode;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getSerialPrefix() {
        return serialPrefix;
    }

    public String getModelCode() {
        return modelCode;
    }

    /**
     * This is a linear scan. An unknown id gives NONE and never null.
     */
    public static ToolType fromDeviceId(int deviceId) {
        for (ToolType tool : values()) {
            if (tool.deviceId == deviceId) return tool;
        }
        return NONE;
    }

    /**
     * An identify frame's mode is the device id itself.
     */
    public static ToolType fromMode(int mode) {
        return fromDeviceId(mode);
    }

    /**
     * A position outside 0 to 7 throws IndexOutOfBoundsException, and NONE can never be returned.
     */
    public static ToolType fromOrdinal(int position) {
        return listAll().get(position);
    }

    public static List<ToolType> listAll() {
        // The view is fixed-size, so adding or removing throws. It covers every tool but NONE.
        return Arrays.asList(values()).subList(0, NONE.ordinal());
    }
}
