/*
 * Groups constant addresses for outside social and project pages in a nested Social class, read
 * statically without creating an instance.
 */
package com.valvidex.launcher.api;

public class API {
    public static class Social {
        public static final String DONATE_URL = "https://project-site.example";
        public static final String TELEGRAM = "https://project-site.example";
        public static final String WEBSITE = "https://project-site.example";
        public static final String VK = "https://project-site.example";
    }
}
