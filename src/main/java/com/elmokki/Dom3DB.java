package com.elmokki;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * A database file read into memory: the first line names the columns, then one row per record,
 * fields split on ';'. Rows are found by their id column.
 */
public class Dom3DB {
  /**
   * Keyed by the id field as text; a later row with the same id replaces the earlier one.
   */
  private Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();

  public Dom3DB(String file) throws FileNotFoundException {
    Scanner scanner = new Scanner(new File(file), "UTF-8");
    // Limit -1 keeps trailing empty fields, so a row ending in ';' still fills its last column.
    String[] columns = scanner.nextLine().split(";", -1);
    while (scanner.hasNextLine()) {
      String[] fields = scanner.nextLine().split(";", -1);
      Map<String, String> row = new HashMap<String, String>();
      // Fields past the header are dropped; columns a short row lacks stay absent, which GetValue
      // reads as "".
      for (int i = 0; i < columns.length && i < fields.length; i++) {
        row.put(columns[i], fields[i]);
      }
      rows.put(row.get("id"), row);
    }
    scanner.close();
  }

  /**
   * The field as written, or "" where it is empty or the row or column is missing.
   */
  public String GetValue(int id, String column) {
    // Matched as text, so a row whose id is written "007" is not found by 7.
    Map<String, String> row = rows.get("" + id);
    if (row == null || !row.containsKey(column)) {
      return "";
    }
    return row.get(column);
  }

  /**
   * Both the id and a nonempty field must parse as int, or NumberFormatException is thrown.
   */
  public int GetInteger(String id, String column, int def) {
    String value = GetValue(Integer.parseInt(id), column);
    if (value.equals("")) {
      return def;
    }
    return Integer.parseInt(value);
  }

  public int GetInteger(String id, String column) {
    return GetInteger(id, column, 0);
  }
}
