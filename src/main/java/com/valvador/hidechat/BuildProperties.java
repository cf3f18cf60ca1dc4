/*
 * Reads build.prop from the system root directory into a Properties snapshot when load() is
 * called; lookups read that snapshot, not the file. load throws IOException when the file can't be
 * opened or parsed.
 */
package com.valvador.hidechat;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProperties {
    private final Properties properties;

    private BuildProperties() throws IOException {
        InputStream inputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        this.properties = new Properties();
        this.properties.load(inputStream);
        inputStream.close();
    }

    public static BuildProperties load() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String name) {
        return this.properties.getProperty(name);
    }

    /**
     * Returns defaultVal when name is absent, where getProperty returns null.
     */
    public String getPropertyOrDefault(String name, String defaultVal) {
        return this.properties.getProperty(name, defaultVal);
    }
}
