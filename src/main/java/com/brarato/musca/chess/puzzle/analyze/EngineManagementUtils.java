/*
 * Static helpers that name and locate the bundled engine library and shut an engine client down.
 * The relative path is derived from the device's primary ABI, limited to four recognised values,
 * with 32-bit ARM as the fallback.
 */
package com.brarato.musca.chess.puzzle.analyze;

import android.os.Build;

import com.brarato.musca.chess.puzzle.utils.StringUtilities;

public class EngineManagementUtils {
    /**
     * Null clients are ignored and any exception from closeEngine is swallowed, so this can be
     * called during cleanup without failing.
     */
    public static void destroyChessEngine(UciEngineClient engineClient) {
        if (engineClient != null) {
            try {
                engineClient.closeEngine();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same file name as the short form, prefixed with ./ so it resolves against the current
     * working directory.
     */
    public static String getEngineAsFullExecutableCommand() {
        return "./libarasan.so";
    }

    public static String getEngineAsShortExecutableCommand() {
        return "libarasan.so";
    }

    /**
     * Example: primary ABI "x86" gives "x86/lib" + getEngineFilename("x86") + ".so", i.e. the ABI
     * directory followed by a lib-prefixed, ABI-suffixed file name.
     */
    public static String getEngineExecutableRelativePath() {
        String supportedAbi = EngineManagementUtils.getOneOfTheSupportedAbis();
        String engineName = EngineManagementUtils.getEngineFilename(supportedAbi);
        return supportedAbi + "/lib" + engineName + ".so";
    }

    public static String getEngineFilename(String abi) {
        return "arasan-" + abi;
    }

    /**
     * Only the first, preferred ABI is checked, ignoring case; any unlisted value, such as "mips",
     * returns "armeabi-v7a".
     */
    public static String getOneOfTheSupportedAbis() {
        String fallbackAbi = "armeabi-v7a";
        String primaryAbi = Build.SUPPORTED_ABIS[0];
        if (StringUtilities.equalsIgnoreCase(primaryAbi, "arm64-v8a")) {
            return primaryAbi;
        }
        if (StringUtilities.equalsIgnoreCase(primaryAbi, fallbackAbi)) {
            return primaryAbi;
        }
        if (StringUtilities.equalsIgnoreCase(primaryAbi, "x86")) {
            return primaryAbi;
        }
        if (StringUtilities.equalsIgnoreCase(primaryAbi, "x86_64")) {
            return primaryAbi;
        }

        return fallbackAbi;
    }
}
