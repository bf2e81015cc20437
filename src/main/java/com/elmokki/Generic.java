package com.elmokki;

import java.util.Arrays;
import java.util.List;

/**
 * Settings bits and the path and school names that the mod file writes as numbers.
 */
public class Generic {
  /**
   * List position is the number written to the mod file; H is 8, but paths stops at blood, so
   * integerToPath(8) throws.
   */
  private static final List<String> shortPaths = Arrays.asList("F", "A", "W", "E", "S", "D", "N", "B", "H");
  private static final List<String> paths = Arrays.asList("fire", "air", "water", "earth", "astral", "death", "nature", "blood");
  private static final List<String> schools = Arrays.asList("conjuration", "alteration", "evocation",
      "construction", "enchantment", "thaumaturgy", "blood");

  /**
   * True if any bit of bit is set, so a mask of several bits tests for any of them.
   */
  public static boolean containsBitmask(int settings, int bit) {
    return (settings & bit) != 0;
  }

  /**
   * 0 to 8 give F, A, W, E, S, D, N, B, H, the mod file's path numbers.
   */
  public static String integerToShortPath(int path) {
    return shortPaths.get(path);
  }

  public static int shortPathToInteger(String path) {
    // -1 for anything not listed, including "".
    return shortPaths.indexOf(path);
  }

  public static String integerToPath(int path) {
    return paths.get(path);
  }

  public static String integerToSchool(int school) {
    return schools.get(school);
  }

  /**
   * Ignores case, so a capitalized name gives the same number.
   */
  public static int stringToSchool(String school) {
    // -1 for a school not listed.
    return schools.indexOf(school.toLowerCase());
  }

  /**
   * Throws on an empty string.
   */
  public static String capitalize(String text) {
    return text.substring(0, 1).toUpperCase() + text.substring(1);
  }
}
