package com.mileren.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader that keeps its name, such as "plugins".
 */
public class CustomURLClassLoader extends URLClassLoader {

    public CustomURLClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }
}
