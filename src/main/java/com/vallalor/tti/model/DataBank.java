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

    /**
     * This is null until the Application's onCreate runs.
     */
    private static DataBank instance;

    /**
     * These fields live only in memory, and nothing here writes them to storage.
     */
    private ToolType deviceType = ToolType.NONE;
    private ScanMode scanMode = ScanMode.IDENTIFY;
    /**
     * getHistory hands out this list itself, not a copy, so every screen sees the same changes.
     */
    private final ArrayList<HistoryRecord> history = new ArrayList<>();
    // headphone record length in seconds
    private int recordingSeconds = 10;
    // headphone cut-off in dB; 82 is the top of the settings bar, so nothing is cut
    private int cutOffDb = 82;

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

    /**
     * NONE means no tool has been identified.
     */
    public boolean isDeviceSelected() {
        return deviceType != ToolType.NONE;
    }

    public ArrayList<HistoryRecord> getHistory() {
        return history;
    }

    public int getRecordingSeconds() {
        return recordingSeconds;
    }

    public void setRecordingSeconds(int recordingSeconds) {
        this.recordingSeconds = recordingSeconds;
    }

    public int getCutOffDb() {
        return cutOffDb;
    }

    public void setCutOffDb(int cutOffDb) {
        this.cutOffDb = cutOffDb;
    }
}
