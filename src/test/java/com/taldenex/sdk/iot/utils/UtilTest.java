/*
 * Round-trip checks for FileUtil's byte and Properties helpers in a temporary directory, and a
 * check that ExceptionUtil trims a stack trace by frame count and line length.
 */
package com.taldenex.sdk.iot.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    @Test
    void fileUtilReadsBackWhatItWrote(@TempDir Path dir) throws Exception {
        File bytes = dir.resolve("data.bin").toFile();
        FileUtil.writeBytes(bytes, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtil.readBytes(bytes));
        Properties properties = new Properties();
        properties.setProperty("key", "value");
        File file = dir.resolve("data.properties").toFile();
        FileUtil.writeProperties(file, properties);
        assertEquals(properties, FileUtil.readProperties(file));
    }

    @Test
    void stackTraceIsCutToFramesAndLength() {
        // The 300-character message is longer than the 256-character line cap asserted below.
        Exception e = new Exception(String.join("", Collections.nCopies(300, "x")));
        String[] lines = ExceptionUtil.getExceptionStackTrace(e, 2).split(ExceptionUtil.LINE_SEPARATOR);
        // With a limit of 2 frames the result has 3 lines, the exception line plus two frames. The
        // first line is cut to at most 256 characters even though the message alone is 300.
        assertEquals(3, lines.length);
        assertTrue(lines[0].length() <= 256, lines[0]);
    }
}
