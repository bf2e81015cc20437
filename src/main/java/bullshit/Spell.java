/*
 * Holds one spell's path requirements, school, research level and fatigue, loaded by id from the
 * spell database. toString gives a one-line summary, and write emits a #selectspell block whose
 * paths and school are converted to integers through Generic.
 */
package bullshit;

import com.elmokki.Dom3DB;
import com.elmokki.Generic;

import java.io.PrintWriter;

public class Spell {
  public String name;
  public String p1;
  public String p2;
  public int lv1;
  public int lv2;
  public String school;
  public int level;
  public int id;
  public int fatigue;

  public static Spell fromDB(Dom3DB spelldb, int id) {
    Spell spell = new Spell();
    spell.id = id;
    spell.name = spelldb.GetValue(id, "name");
    spell.p1 = spelldb.GetValue(id, "p1");
    spell.p2 = spelldb.GetValue(id, "p2");
    spell.lv1 = spelldb.GetInteger("" + id, "lv1", 0);
    spell.lv2 = spelldb.GetInteger("" + id, "lv2", 0);
    // The level field holds the research column, which Describer compares back as text.
    spell.level = spelldb.GetInteger("" + id, "research", 0);
    spell.school = spelldb.GetValue(id, "school");
    // Fatigue is the only integer read without the extra 0 argument that the other reads pass.
    spell.fatigue = spelldb.GetInteger("" + id, "fatigue");
    return spell;
  }

  @Override
  public String toString() {
    String str = name + " - " + p1 + lv1;
    if (!p2.equals(""))
      str += p2 + lv2;
    str += " - " + school + " " + level;
    return str;
  }

  public void write(PrintWriter tw) {
    tw.println("#selectspell " + this.id);
    tw.println("#path 0 " + Generic.shortPathToInteger(p1));
    tw.println("#pathlevel 0 " + lv1);
    if (!p2.equals("")) {
      tw.println("#path 1 " + Generic.shortPathToInteger(p2));
    }
    // Slot 1's level is written even when no second path was set, so lv2 is emitted exactly as
    // read.
    tw.println("#pathlevel 1 " + lv2);
    tw.println("#fatiguecost " + fatigue);
    tw.println("#researchlevel " + level);
    // The stored school name is converted back to its number before output.
    tw.println("#school " + Generic.stringToSchool(school));
    tw.println("#end");
  }
}
