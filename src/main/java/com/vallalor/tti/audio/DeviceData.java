package com.vallalor.tti.audio;

/**
 * One decoded reply of a headset tool: the frame's bits, the dominant frequency of the reply, the
 * tool it came from and, for readings, the tool's battery level (the status field).
 */
public class DeviceData {
    /**
     * The defaults stand until a reply is decoded. bitPattern stays null until then.
     */
    public ToolType deviceType = ToolType.NONE;
    public ScanMode audioType = ScanMode.IDENTIFY;
    public String bitPattern;
    public int frequency;
    public int batteryLevel;

    @Override
    public String toString() {
        return "DeviceData{deviceType=" + deviceType + ", audioType=" + audioType + ", bitPattern=" + bitPattern
                + ", frequency=" + frequency + ", batteryLevel=" + batteryLevel + "}";
    }
}
