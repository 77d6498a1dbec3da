/*
 * Thin file helpers on paths. copy overwrites an existing destination and throws on failure, while
 * delete ignores whether the removal succeeded.
 */
package com.evvotec.android.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static void copy(String source, String destination) throws IOException {
        Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void delete(String path) {
        new File(path).delete();
    }
}
