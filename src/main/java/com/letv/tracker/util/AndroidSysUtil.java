/*
 * Inspects the device from outside the process: one method runs the getprop command and parses its
 * output into a map, and the other probes fixed paths for an su binary. Both are stateless, and
 * both turn failures into an empty or false answer.
 */
package com.letv.tracker.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the system properties and root state of the device.
 */
public final class AndroidSysUtil {

    /**
     * Non-greedy key, greedy value: "[a]: [b]]" gives key "a" and value "b]". The continuation
     * lines of multi-line values don't match and are skipped.
     */
    private static final Pattern PROP_LINE = Pattern.compile("^\\[(.*?)\\]: \\[(.*)\\]$");
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su"};

    private AndroidSysUtil() {
    }

    /**
     * Runs getprop and parses its "[key]: [value]" lines.
     *
     * @return the properties; empty, never null, when getprop can't run
     */
    public static Map<String, String> getProps() {
        Map<String, String> props = new HashMap<String, String>();
        try {
            // Merging stderr into stdout lets one reader drain both, so the process can't stall on
            // a full error pipe.
            Process process = new ProcessBuilder("getprop").redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = PROP_LINE.matcher(line.trim());
                if (m.matches()) {
                    // A repeated key keeps the last value read.
                    props.put(m.group(1), m.group(2));
                }
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            // no getprop on this system: no properties
        }
        return props;
    }

    /**
     * @return true when an su binary exists in one of the usual system folders
     */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
