package com.taldenex.sdk.iot.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class is file utility
 */
public class FileUtil {
    /**
     * 从文件读取字节数据
     *
     * @param file the file
     * @return the bytes
     * @throws IOException The ioe
     */
    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[in.available()];
            if (in.read(bytes) >= bytes.length) {
                return bytes;
            }
            throw new IOException("Read bytes less than file size");
        }
    }

    /**
     * 向文件写字节数据
     *
     * @param file    the file
     * @param content the content
     * @throws IOException The ioe
     */
    public static void writeBytes(File file, byte[] content) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content);
        }
    }

    /**
     * 读取配置到map
     *
     * @param file properties file
     * @return map
     * @throws IOException The ioe
     */
    public static Properties readProperties(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        }
    }

    /**
     * 将Properties写入文件
     *
     * @param file         file
     * @param properties the map data
     * @throws IOException The ioe
     */
    public static void writeProperties(File file, Properties properties) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            properties.store(os, "");
        }
    }
}
