/*
 * Holds one item's path requirements and construction level, loaded by id from the item database,
 * and formats them for display or as a #selectitem block ending with #end.
 */
package bullshit;

import com.elmokki.Dom3DB;
import com.elmokki.Generic;

import java.io.PrintWriter;

public class Item {
  public String name;
  public String p1;
  public String p2;
  public int lv1;
  public int lv2;
  public int level;
  public int id;

  public static Item fromDB(Dom3DB itemdb, int id) {
    Item item = new Item();
    item.id = id;
    item.name = itemdb.GetValue(id, "name");
    item.p1 = itemdb.GetValue(id, "p1");
    item.p2 = itemdb.GetValue(id, "p2");
    item.lv1 = itemdb.GetInteger("" + id, "lv1", 0);
    item.lv2 = itemdb.GetInteger("" + id, "lv2", 0);
    // The level field comes from the con column, which Describer prints as the construction level.
    item.level = itemdb.GetInteger("" + id, "con", 0);
    return item;
  }

  @Override
  public String toString() {
    String str = name + " - " + p1 + lv1;
    // Unlike Describer, this shows the second pair whenever p2 is non-empty, even when lv2 is 0.
    if (!p2.equals(""))
      str += p2 + lv2;
    str += " - " + "Construction" + " " + level;
    return str;
  }

  public void write(PrintWriter tw) {
    tw.println("#selectitem " + this.id);
    tw.println("#mainpath " + Generic.shortPathToInteger(p1));
    tw.println("#mainlevel " + lv1);
    if (!p2.equals("")) {
      tw.println("#secondarypath " + Generic.shortPathToInteger(p2));
    }
    // The secondary level line is written even when no secondary path was given.
    tw.println("#secondarylevel " + lv2);
    tw.println("#constlevel " + level);
    tw.println("#end");
  }
}
