/*
 * Checks path helpers. ToolsUtil.getLicenseFile puts license.dat under a folder, and
 * Test.searchFiles searches recursively for files with an exact name. The imported handler class
 * Test takes the simple name, so the JUnit annotation has to be written out in full.
 */
package com.telvirel.license.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.telvirel.license.handler.Test;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.io.TempDir;

class PathsTest {
    @TempDir
    File dir;

    @org.junit.jupiter.api.Test
    void getLicenseFileAddsTheSeparator() {
        // The folder path has no trailing separator, and the expected File shows that one is
        // inserted before license.dat.
        assertEquals(new File(dir, "license.dat"), ToolsUtil.getLicenseFile(dir.getAbsolutePath()));
    }

    @org.junit.jupiter.api.Test
    void searchFilesFindsNestedFilesByExactName() {
        // Two files match exactly at different depths, one only has the name as a prefix, and one
        // differs in case; only the two exact matches are expected.
        for (String name : Arrays.asList("a/b/pom.properties", "c/pom.properties", "c/pom.properties.bak", "d/POM.properties")) {
            FileUtil.touch(new File(dir, name));
        }
        assertEquals(Arrays.asList(new File(dir, "a/b/pom.properties"), new File(dir, "c/pom.properties")),
                Test.searchFiles(dir.getPath(), "pom.properties").stream().sorted().collect(Collectors.toList()));
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(Test.searchFiles(dir + "/missing", "pom.properties").isEmpty());
    }
}
