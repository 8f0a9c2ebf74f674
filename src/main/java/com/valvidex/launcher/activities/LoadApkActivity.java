/*
 * Declares an empty class with no members or behavior.
 */
package com.valvidex.launcher.activities;

public class LoadApkActivity {
}
