package com.gallatix.commons.properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads properties files from the file system or, with a <code>classpath:</code> prefix, from the class path.
 *
 */
public final class PropertiesLoader {

    private static final String CLASSPATH_PREFIX = "classpath:";

    private static final PropertiesLoader INSTANCE = new PropertiesLoader();

    /**
     * Hide the constructor.
     */
    private PropertiesLoader() {
        // not used
    }

    /**
     * Retrieve the singleton instance of this class.
     *
     * @return the instance
     */
    public static PropertiesLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Load a properties file.
     *
     * @param name
     *            the path of the file, or <code>classpath:</code> followed by the name of a resource
     * @return the properties read
     * @throws FileNotFoundException
     *             if there is no such file or resource
     * @throws IOException
     *             if the file cannot be read
     */
    public Properties load(String name) throws IOException {
        InputStream stream;
        if (name.startsWith(CLASSPATH_PREFIX)) {
            String resource = name.substring(CLASSPATH_PREFIX.length());
            stream = ClassLoader.getSystemClassLoader().getResourceAsStream(resource);
            if (stream == null) {
                throw new FileNotFoundException("Resource " + resource + " cannot be found");
            }
        }
        else {
            stream = new FileInputStream(name);
        }
        Properties properties = new Properties();
        try (InputStream in = stream) {
            properties.load(in);
        }
        return properties;
    }
}
