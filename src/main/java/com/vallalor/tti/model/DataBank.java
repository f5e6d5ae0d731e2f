package com.vallalor.tti.model;

import android.app.Application;

import com.vallalor.tti.audio.ScanMode;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.history.rows.HistoryRecord;

import java.util.ArrayList;

/**
 * The application: holds the headset tool that was identified and how it is being read, the
 * history list the project screens share, and the headphone recording settings.
 */
public class DataBank extends Application {

    private static DataBank instance;

    private ToolType deviceType = ToolType.NONE;
    private ScanMode scanMode = ScanMode.IDENTIFY;
    private final ArrayList<HistoryRecord> history = new ArrayList<>();
    // headphone record length in seconds
    private int historyLimit = 10;
    // headphone cut-off in dB; 82 is the top of the settings bar, so nothing is cut
    private int batteryPercent = 82;

    public static DataBank getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public ToolType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(ToolType deviceType) {
        this.deviceType = deviceType;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public boolean isDeviceSelected() {
        return deviceType != ToolType.NONE;
    }

    public ArrayList<HistoryRecord> getHistory() {
        return history;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    public void setHistoryLimit(int historyLimit) {
        this.historyLimit = historyLimit;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }
}
