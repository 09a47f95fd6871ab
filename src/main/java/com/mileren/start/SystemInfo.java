/*
 * Builds folder paths under a home folder that is read from system properties, through one shared
 * instance whose locations() returns a fresh Locations value on each call.
 */
package com.mileren.start;

import java.io.File;

/**
 * Folders under the home that -Dcom.gs.home names (default: the working folder).
 */
public class SystemInfo {

    private static final SystemInfo singleton = new SystemInfo();

    public static SystemInfo singleton() {
        return singleton;
    }

    public Locations locations() {
        // The properties are read on every call, so a home set later is picked up; with home
        // /opt/g on Unix, getLibPlatform gives /opt/g/lib/platform.
        return new Locations(System.getProperty("com.gs.home", System.getProperty("user.dir")));
    }

    public static class Locations {
        private final String home;

        Locations(String home) {
            this.home = home;
        }

        public String getLibPlatform() {
            return home + File.separator + "lib" + File.separator + "platform";
        }

        public String restResources() {
            return home + File.separator + "work" + File.separator + "rest-resources";
        }

        public String sparkRestApplications() {
            return home + File.separator + "work" + File.separator + "spark-rest-applications";
        }
    }
}
