/*
 * Reads the memory card serial from a sysfs file through a lazily created singleton. getMMCInfo
 * returns the trimmed first line, or null when the file is unreadable, empty or blank, or throws
 * while reading.
 */
package com.belbetra.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's memory card, read from its sysfs entry.
 */
public class CldPhoneStorage {

    private static final String MMC_SERIAL = "/sys/block/mmcblk0/device/serial";

    private static CldPhoneStorage mInstance = null;

    public static class MMCInfo {
        public String serial;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CldPhoneStorage getInstance() {
        if (mInstance == null)
            mInstance = new CldPhoneStorage();

        return mInstance;
    }

    // null when the device has no memory card serial
    public MMCInfo getMMCInfo() {
        File file = new File(MMC_SERIAL);
        if (!file.canRead())
            return null;

        // Try-with-resources closes the reader on every return, including the IOException path.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String serial = reader.readLine();
            if (serial == null || serial.trim().length() == 0)
                return null;

            MMCInfo info = new MMCInfo();
            info.serial = serial.trim();
            return info;
        } catch (IOException e) {
            return null;
        }
    }
}
