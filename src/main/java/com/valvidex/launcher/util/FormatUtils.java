/*
 * Formats sizes, transfer speeds and durations as short strings, with decimals in US locale so the
 * separator is always a dot.
 */
package com.valvidex.launcher.util;

import java.util.Locale;

/**
 * Numerical formatting helpers (bytes, speed, duration), shown with Latin digits.
 */
public class FormatUtils {

  private static final char[] DISPLAY_DIGITS = {
      '0', '1', '2', '3', '4',
      '5', '6', '7', '8', '9'
  };

  public static String toDisplayDigits(int number) {
    return toDisplayDigits(String.valueOf(number));
  }

  public static String toDisplayDigits(long number) {
    return toDisplayDigits(String.valueOf(number));
  }

  /**
   * Passes text through as-is, and turns null into an empty string.
   */
  public static String toDisplayDigits(String text) {
    // Returns standard Latin digits unchanged
    if (text == null) return "";
    return text;
  }

  public static String formatBytes(long bytes) {
    if (bytes <= 0) {
      return toDisplayDigits("0") + " Б";
    }

    String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
    // The base-1024 logarithm picks the unit. For example, 1536 bytes gives about 1.06, which
    // rounds down to index 1, so the value is 1536/1024 = 1.5 and prints with one decimal. Indexes
    // above 4 are capped at the last unit.
    int unitIndex = (int) (Math.log10(bytes) / Math.log10(1024));
    if (unitIndex >= units.length) {
      unitIndex = units.length - 1;
    }
    double value = bytes / Math.pow(1024, unitIndex);

    String formatted;
    if (unitIndex == 0) {
      formatted = String.format(Locale.US, "%.0f", value);
    } else {
      formatted = String.format(Locale.US, "%.1f", value);
    }

    return toDisplayDigits(formatted) + " " + units[unitIndex];
  }

  public static String formatSpeed(double bytesPerSec) {
    if (bytesPerSec <= 0) {
      return toDisplayDigits("0") + " KB/s";
    }

    // Speeds under 1024 KB/s stay in KB/s. For example, 1,536,000 B/s is 1500 KB, so it prints as
    // 1500/1024 ≈ "1.5 MB/s".
    double kb = bytesPerSec / 1024.0;
    if (kb < 1024) {
      String val = String.format(Locale.US, "%.1f", kb);
      return toDisplayDigits(val) + " KB/s";
    } else {
      String val = String.format(Locale.US, "%.1f", kb / 1024.0);
      return toDisplayDigits(val) + " MB/s";
    }
  }

  public static String formatDuration(long seconds) {
    if (seconds < 0) seconds = 0;
    // Minutes are not wrapped into hours: 3725 seconds gives "62:05", and 125 gives "02:05".
    String formatted = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    return toDisplayDigits(formatted);
  }

}
