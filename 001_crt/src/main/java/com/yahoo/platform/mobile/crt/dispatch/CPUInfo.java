/*
 * Counts processor entries in /proc/cpuinfo once per process and caches the result in a static
 * field. The count is used to scale thread pool sizes and is always kept between 1 and
 * MAX_CPU_QUANTITY.
 */
package com.yahoo.platform.mobile.crt.dispatch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class CPUInfo {

    private static final String TAG = "CPUInfo";
    /**
     * Upper bound on the reported count; 8 matching lines are reported as 4.
     */
    private static final int MAX_CPU_QUANTITY = 4;

    private static int sCPUQuantity = 0;

    public static int getCPUQuantity() {
        if (sCPUQuantity == 0) {
            getCPUInfo();
        }

        Log.d(TAG, "getCPUQuantity() : " + sCPUQuantity);

        return sCPUQuantity;
    }

    private static void getCPUInfo() {
        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String info;
            while ((info = bufferedReader.readLine()) != null) {
                Log.d(TAG, "getCPUInfo() : " + info);
                String lowCase = info.toLowerCase();
                // Any line containing "processor", in any letter case, counts as one CPU.
                if (lowCase.indexOf("processor") > -1) {
                    sCPUQuantity++;
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e(TAG, "getCPUInfo() : exception : " + e);
        } finally {
            // Runs even when the read fails, so a failure reports 1. Because the result is then
            // never 0, getCPUQuantity reads the file only on its first call.
            if (sCPUQuantity == 0) {
                sCPUQuantity = 1;
            }
            else if (sCPUQuantity > MAX_CPU_QUANTITY) {
                sCPUQuantity = MAX_CPU_QUANTITY;
            }
        }
    }
}
