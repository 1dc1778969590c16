/*
 * Small file helpers: create a folder path, read a text file as lines, and append one line to a
 * file. Reading lets IOException reach the caller, while appending logs the failure and returns
 * normally, so the caller cannot tell from the call whether the line was written.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BLEFileUtil {
    private static final String TAG = "BLEFileUtil";

    public static void makeRootDirectory(String filePath) {
        File dir = new File(filePath);
        if (!dir.exists()) {
            // Creates missing parent folders too, e.g. a/b/c when only a exists.
            dir.mkdirs();
        }
    }

    public static List<String> readFileToList(String filePath) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Appends the text as one line to filePath/fileName, creating the folder when needed.
     */
    public static void writeTxtToFile(String strContent, String filePath, String fileName) {
        makeRootDirectory(filePath);
        // true opens in append mode, so earlier lines are kept.
        try (FileWriter writer = new FileWriter(new File(filePath, fileName), true)) {
            writer.write(strContent + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write " + fileName + " failed: " + e);
        }
    }
}
