/*
 * Counts CPUs by running cat on /proc/cpuinfo and counting every line that contains "processor",
 * ignoring case. The result is cached in a static field and clamped to 1 through 4, so a failed
 * read gives 1.
 */
package com.yahoo.platform.mobile.ychromert.dispatch;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class CPUInfo
{
    private static final int MAX_CPU_QUANTITY = 4;
    private static final String TAG = "CPUInfo";
    private static int sCPUQuantity = 0;

    public static int getCPUQuantity()
    {
        // Zero means the count has not been computed yet. getCPUInfo leaves at least 1, so later
        // calls skip the read.
        if (sCPUQuantity == 0)
        {
            getCPUInfo();
        }

        Log.d(TAG, "getCPUQuantity() : " + sCPUQuantity);

        return sCPUQuantity;
    }

    private static void getCPUInfo()
    {
        try
        {
            String[] cmds =
            { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(cmds);
            Process process = cmd.start();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);

            String info = "";
            while ((info = bufferedReader.readLine()) != null)
            {
                Log.d(TAG, "getCPUInfo() : " + info);
                // Lowercasing makes the match case-insensitive. For example, lines "processor : 0"
                // through "processor : 7" give 8, which is later capped to 4.
                String column = info.toLowerCase();
                if (column.indexOf("processor") > -1)
                {
                    sCPUQuantity++;
                }
            }

            bufferedReader.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "getCPUInfo() : exception : " + e);
        }
        finally
        {
            // This runs even after an IOException, so callers get a value from 1 to
            // MAX_CPU_QUANTITY.
            if (sCPUQuantity == 0)
            {
                sCPUQuantity = 1;
            }
            else
            {
                if (sCPUQuantity > MAX_CPU_QUANTITY)
                {
                    sCPUQuantity = MAX_CPU_QUANTITY;
                }
            }
        }
    }

}
