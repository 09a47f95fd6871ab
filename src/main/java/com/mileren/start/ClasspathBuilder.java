package com.mileren.start;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects jar files for a class path: a folder gives each jar directly in it, a file gives just
 * that file, and an absent path gives nothing.
 */
public class ClasspathBuilder {

    private final List<File> files = new ArrayList<File>();

    public ClasspathBuilder append(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] jars = file.listFiles((dir, name) -> name.endsWith(".jar"));
            for (File jar : jars) {
                files.add(jar);
            }
        } else if (file.exists()) {
            files.add(file);
        }
        return this;
    }

    public URL[] toURLsArray() throws MalformedURLException {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = files.get(i).toURI().toURL();
        }
        return urls;
    }
}
