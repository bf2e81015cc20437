/*
 * Writes up to three plain-text reports about a seed's spells and items, and all of them are
 * produced inside the constructor. Each report opens its own file in the working directory, named
 * after the seed, writes headed sections through a PrintWriter and then closes it. The by-path and
 * by-school lists group the in-memory Spell and Item objects and pad each name to a fixed column
 * before its path requirement text. The changelog instead compares each object with the database
 * row that has the same id and prints only the fields whose text differs.
 */
package bullshit;

import com.elmokki.Dom3DB;
import com.elmokki.Generic;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.List;

public class Describer {
  /**
   * The changelog reads only these databases, for the stored values that each object is compared
   * against.
   */
  Dom3DB spelldb;
  Dom3DB itemdb;
  List<Spell> spells;
  List<Item> items;

  /**
   * Runs the reports immediately, so the fields must be assigned before any of them. Settings
   * value 32 selects the changelog, 64 the by-school list and 128 the by-path list, and they are
   * written in that order. If a file cannot be opened, the UncheckedIOException leaves the
   * constructor and the later reports are not written.
   */
  public Describer(int seed, List<Spell> spells, List<Item> items,
      Dom3DB spelldb, Dom3DB itemdb, int settings) {
    this.spelldb = spelldb;
    this.itemdb = itemdb;
    this.spells = spells;
    this.items = items;

    if (Generic.containsBitmask(settings, 32)) {
      writeChangeLog(seed);
    }
    if (Generic.containsBitmask(settings, 64)) {
      writeSpellLists(seed);
    }
    if (Generic.containsBitmask(settings, 128)) {
      writeByPath(seed);
    }
  }

  /**
   * Lists spells under each path index from 0 to 7, then items the same way. A spell or item
   * appears only under its p1 path, never under p2.
   */
  private void writeByPath(int seed) {
    FileWriter fstream = null;
    try {
      fstream = new FileWriter("./bullshitspells_" + seed
          + "_by_path.txt");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    PrintWriter tw = new PrintWriter(fstream);

    // Spell levels 0 to 9 are scanned, so a spell with a level outside that range is printed
    // nowhere.
    int levels = 10;
    tw.println("Bullshit Spells, seed " + seed);
    tw.println("List of spells by path");
    tw.println("----------------------------------------------------");
    tw.println();

    // Names are padded with spaces to this column. For example, an 8-character name gets 32
    // spaces, so its path text starts at column 40, while names of 40 or more characters get no
    // padding.
    int width = 40;
    // With no spells, the whole spell section, headers included, is skipped, but the item section
    // below is printed regardless.
    if (this.spells.size() > 0) {
      for (int i = 0; i < 8; i++) {
        tw.println(Generic.capitalize(Generic.integerToPath(i)));
        tw.println("----------------------------");
        tw.println();
        for (int level = 0; level < levels; level++) {
          tw.println("Level " + level);
          tw.println("------------");
          for (Spell s : this.spells) {
            // Matches the spell's primary path against the short form of index i, and the full
            // spell list is rescanned for every path and level pair.
            if (s.level == level && s.p1.equals(Generic.integerToShortPath(i))) {
              String str = s.name;
              for (int j = 0; j < width
                  - s.name.toCharArray().length; j++)
                str += " ";
              // Builds the requirement text: p1 "A", lv1 2, p2 "B", lv2 1 gives "A2B1". The second
              // pair is dropped when p2 is empty or lv2 is 0 or less.
              str += s.p1 + "" + s.lv1;
              if (!s.p2.equals("") && s.lv2 > 0) {
                str += s.p2 + "" + s.lv2;
              }
              str += ", " + s.school + " " + s.level;
              tw.println(str);
            }
          }
          tw.println();
        }
      }
    }
    tw.println("Magic items (construction)");
    tw.println("----------------------------");
    tw.println();
    for (int i = 0; i < 8; i++) {
      tw.println(Generic.capitalize(Generic.integerToPath(i)));
      tw.println("----------------------------");
      tw.println();
      // Stepping by 2 lists construction levels 0, 2, 4, 6 and 8 only, so items at any other level
      // are not printed.
      for (int level = 0; level < levels; level += 2) {
        tw.println("Level " + level);
        tw.println("------------");
        for (Item s : this.items) {
          if (s.level == level && s.p1.equals(Generic.integerToShortPath(i))) {
            String str = s.name;
            for (int j = 0; j < width
                - s.name.toCharArray().length; j++)
              str += " ";
            str += s.p1 + "" + s.lv1;
            if (!s.p2.equals("") && s.lv2 > 0) {
              str += s.p2 + "" + s.lv2;
            }
            str += ", Construction " + s.level;
            tw.println(str);
          }
        }
        tw.println();
      }
    }

    tw.flush();
    // Closing the PrintWriter also closes the underlying FileWriter.
    tw.close();
  }

  /**
   * Uses the same layout as writeByPath but groups spells by school indices 0 to 6, and lists
   * items by level alone, not split by path.
   */
  private void writeSpellLists(int seed) {
    FileWriter fstream = null;
    try {
      fstream = new FileWriter("./bullshitspells_" + seed
          + "_by_school.txt");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    PrintWriter tw = new PrintWriter(fstream);

    int levels = 10;
    tw.println("Bullshit Spells, seed " + seed);
    tw.println("List of spells by school and items");
    tw.println("----------------------------------------------------");
    tw.println();

    int width = 40;
    if (this.spells.size() > 0) {
      for (int i = 0; i < 7; i++) {
        String school = Generic.capitalize(Generic.integerToSchool(i));
        tw.println(school);
        tw.println("----------------------------");
        tw.println();
        for (int level = 0; level < levels; level++) {
          tw.println("Level " + level);
          tw.println("------------");
          for (Spell s : this.spells) {
            // The school field must equal the capitalized school name exactly, so a school stored
            // in any other letter case is not listed.
            if (s.level == level && s.school.equals(school)) {
              String str = s.name;
              for (int j = 0; j < width
                  - s.name.toCharArray().length; j++)
                str += " ";
              str += s.p1 + "" + s.lv1;
              if (!s.p2.equals("") && s.lv2 > 0) {
                str += s.p2 + "" + s.lv2;
              }
              // No school or level suffix is added, because the section headings already give
              // both.
              tw.println(str);
            }
          }
          tw.println();
        }
      }
    }
    tw.println("Magic items (construction)");
    tw.println("----------------------------");
    tw.println();
    for (int level = 0; level < levels; level += 2) {
      tw.println("Level " + level);
      tw.println("------------");
      for (Item s : this.items) {
        if (s.level == level) {
          String str = s.name;
          for (int j = 0; j < width
              - s.name.toCharArray().length; j++)
            str += " ";
          str += s.p1 + "" + s.lv1;
          if (!s.p2.equals("") && s.lv2 > 0) {
            str += s.p2 + "" + s.lv2;
          }
          str += ", Construction " + s.level;
          tw.println(str);
        }
      }
      tw.println();
    }

    tw.flush();
    tw.close();
  }

  /**
   * For every spell and then every item, prints its name followed by one line per field whose
   * value differs from the database row with the same id. Unchanged entries therefore appear as a
   * bare name.
   */
  private void writeChangeLog(int seed) {
    FileWriter fstream = null;
    try {
      fstream = new FileWriter("./bullshitspells_" + seed
          + "_changelog.txt");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    PrintWriter tw = new PrintWriter(fstream);

    tw.println("Bullshit Spells, seed " + seed);
    tw.println("Changelog");
    tw.println("----------------------------------------------------");
    tw.println();
    tw.println("Spells");
    tw.println("----------------------------");
    tw.println();
    for (Spell s : this.spells) {
      tw.println(s.name);
      String oldpaths = "";
      // The old path text is built the same way as the new one so the two can be compared as
      // strings. A row with an lv2 of 0 keeps only its first pair.
      oldpaths += this.spelldb.GetValue(s.id, "p1")
          + this.spelldb.GetValue(s.id, "lv1");
      if (!this.spelldb.GetValue(s.id, "p2").equals("")
          && this.spelldb.GetInteger("" + s.id, "lv2") > 0) {
        oldpaths += this.spelldb.GetValue(s.id, "p2")
            + this.spelldb.GetValue(s.id, "lv2");
      }

      String newpaths = "";
      newpaths += s.p1 + "" + s.lv1;
      if (!s.p2.equals("") && s.lv2 > 0) {
        newpaths += s.p2 + "" + s.lv2;
      }

      // The comparison is textual, so any difference in the concatenated codes or levels is
      // reported in the form "old -> new".
      if (!newpaths.equals(oldpaths)) {
        tw.println("- Paths: " + oldpaths + " -> " + newpaths);
      }
      if (!s.school.equals(this.spelldb.GetValue(s.id, "school"))) {
        tw.println("- School: " + this.spelldb.GetValue(s.id, "school")
            + " -> " + s.school);
      }
      // The research column is compared as text against the spell level converted to a string.
      if (!("" + s.level).equals(this.spelldb.GetValue(s.id, "research"))) {
        tw.println("- Level: " + this.spelldb.GetValue(s.id, "research")
            + " -> " + s.level);
      }
      if (!("" + s.fatigue).equals(this.spelldb.GetValue(s.id, "fatigue"))) {
        tw.println("- Fatigue: " + this.spelldb.GetValue(s.id, "fatigue")
            + " -> " + s.fatigue);
      }
      tw.println();
    }

    tw.println("Items");
    tw.println("----------------------------");
    tw.println();
    for (Item s : this.items) {
      tw.println(s.name);
      String oldpaths = "";
      oldpaths += this.itemdb.GetValue(s.id, "p1")
          + this.itemdb.GetValue(s.id, "lv1");
      if (!this.itemdb.GetValue(s.id, "p2").equals("")
          && this.itemdb.GetInteger("" + s.id, "lv2") > 0) {
        oldpaths += this.itemdb.GetValue(s.id, "p2")
            + this.itemdb.GetValue(s.id, "lv2");
      }

      String newpaths = "";
      newpaths += s.p1 + "" + s.lv1;
      if (!s.p2.equals("") && s.lv2 > 0) {
        newpaths += s.p2 + "" + s.lv2;
      }

      if (!newpaths.equals(oldpaths)) {
        tw.println("- Paths: " + oldpaths + " -> " + newpaths);
      }
      // Items keep their level in the con column, so that column is the one compared.
      if (!("" + s.level).equals(this.itemdb.GetValue(s.id, "con"))) {
        tw.println("- Level: " + this.itemdb.GetValue(s.id, "con") + " -> "
            + s.level);
      }
      tw.println();
    }

    tw.flush();
    tw.close();
  }
}
