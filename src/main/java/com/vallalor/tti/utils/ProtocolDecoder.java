package com.vallalor.tti.utils;

import java.util.ArrayList;

/**
 * Utility class decoding fields from binary-string frames and classifying analog readings.
 */
public class ProtocolDecoder {
    public static boolean risingFlag = false;
    public static boolean fallingFlag = false;

    /**
     * The status field is bits 31 to 35 of the frame. A null frame returns 0, and a frame shorter
     * than 36 characters throws.
     */
    public static int parseStatus(String binaryString) {
        if (binaryString == null) {
            return 0;
        }
        return Integer.parseInt(binaryString.substring(31, 36), 2);
    }

    /**
     * The channel field is bits 4 to 10. There is no null check here, so a null frame throws.
     */
    public static int parseChannel(String str) {
        return Integer.parseInt(str.substring(4, 11), 2);
    }

    /**
     * Bits 11 to 30 form a 20-bit sign-magnitude value in tenths. For example, a field of 0x80000
     * | 253 gives -25.3.
     */
    public static float parseTemperature(String binaryString) {
        if (binaryString == null) {
            return 0;
        }
        int temp = Integer.parseInt(binaryString.substring(11, 31), 2);
        int sign = 1;
        // if the sign bit is set, the value is negative
        if ((temp & 0x80000) != 0) {
            sign = -1;
            temp = temp & ~(0x80000);
        }
        return (float) (sign * temp / 10.0);
    }

    /**
     * This reads the same 20-bit field as parseTemperature but ignores the sign bit and truncates
     * to whole units. For example, 253 gives 25.
     */
    public static int parseReading(String binaryString) {
        if (binaryString == null) {
            return 0;
        }
        return Integer.parseInt(binaryString.substring(11, 31), 2) / 10;
    }

    /**
     * The value packs two 10-bit readings, with the previous one above bit 10 and the current one
     * in the low 10 bits. The thresholds array needs at least 10 entries. The rising and falling
     * flags are static, so results depend on earlier calls and on every caller sharing them.
     */
    public static ArrayList<Integer> computeCodes(int value, float[] thresholds) {
        Boolean bothHighAndClose = false;
        ArrayList<Integer> res = new ArrayList<>();
        // extract current and previous values
        int prevValue = value >> 10;
        int currValue = (value & 1023);
        int scaledCurr;
        // scale the current value while the falling flag is set or when it gets set now
        if (fallingFlag) {
            scaledCurr = (int) (currValue * thresholds[6]);
        } else if (thresholds[3] < currValue && thresholds[3] < prevValue
                && Math.abs(currValue - prevValue) <= thresholds[4] && currValue > thresholds[7]) {
            scaledCurr = (int) (currValue * thresholds[6]);
            // set falling flag
            fallingFlag = true;
            risingFlag = false;
        } else {
            scaledCurr = currValue;
        }
        int scaledPrev;
        // scale the previous value while the rising flag is set or when it gets set now
        if (risingFlag) {
            if (prevValue > thresholds[8]) {
                scaledPrev = (int) (prevValue * thresholds[5]);
            } else {
                scaledPrev = prevValue;
            }
        } else if (thresholds[3] < scaledCurr && thresholds[3] < prevValue
                && Math.abs(scaledCurr - prevValue) <= thresholds[4] && scaledCurr < thresholds[9]
                && prevValue > thresholds[8]) {
            scaledPrev = (int) (prevValue * thresholds[5]);
            // set rising flag
            risingFlag = true;
            fallingFlag = false;
        } else {
            scaledPrev = prevValue;
        }
        // both values high and close with a high current value: clear the rising flag, keep the unscaled previous value
        if (thresholds[3] < scaledCurr && thresholds[3] < scaledPrev && Math.abs(scaledCurr - scaledPrev) <= thresholds[4]
                && (scaledCurr > thresholds[9] * thresholds[5] || scaledCurr > thresholds[7])) {
            risingFlag = false;
        } else {
            prevValue = scaledPrev;
        }
        // both values high and close with a low previous value: clear the falling flag, keep the unscaled current value
        if (thresholds[3] < scaledCurr && thresholds[3] < prevValue
                && Math.abs(scaledCurr - prevValue) <= thresholds[4] && prevValue < thresholds[7]) {
            fallingFlag = false;
        } else {
            currValue = scaledCurr;
        }

        // classify the current value
        if (thresholds[0] < currValue && currValue <= thresholds[1] && currValue > prevValue) {
            res.add(0);
        } else if (thresholds[1] < currValue && currValue <= thresholds[2] && currValue > prevValue) {
            res.add(1);
        } else if (thresholds[2] < currValue && currValue <= thresholds[3] && currValue > prevValue) {
            res.add(2);
        }
        // both values high and close together
        else if (thresholds[3] < currValue && thresholds[3] < prevValue
                && Math.abs(currValue - prevValue) <= thresholds[4]) {
            res.add(4);
            bothHighAndClose = true;
        } else if (thresholds[3] < currValue && currValue > prevValue) {
            res.add(3);
        }

        // classify the previous value
        if (thresholds[0] < prevValue && prevValue <= thresholds[1] && prevValue > currValue) {
            res.add(8);
        } else if (thresholds[1] < prevValue && prevValue <= thresholds[2] && prevValue > currValue) {
            res.add(7);
        } else if (thresholds[2] < prevValue && prevValue <= thresholds[3] && prevValue > currValue) {
            res.add(6);
        }
        else if (thresholds[3] < prevValue && prevValue > currValue && !bothHighAndClose) {
            res.add(5);
        }

        return res;
    }

    /**
     * The mode field is bits 4 to 8. It overlaps the channel field. Null or short input returns 0
     * instead of throwing.
     */
    public static int parseMode(String binaryString) {
        try {
            return Integer.parseInt(binaryString.substring(4, 9), 2);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseRawValue(String binaryString) {
        return Integer.parseInt(binaryString.substring(11, 31), 2);
    }

    /**
     * Levels 0, 1 and 2 map to roughly full, two thirds and one third. Any other level gives 0.
     */
    public static float levelToPercent(int level) {
        switch (level) {
            case 0:
                return (float) 99.99;
            case 1:
                return (float) 66.66;
            case 2:
                return (float) 33.33;
            default:
                return 0;
        }
    }
}
