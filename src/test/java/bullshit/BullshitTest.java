/*
 * Runs Bullshit.main with a seed and settings bits, then reads back each bullshitspells_<seed>
 * file it wrote and deletes it, so every run starts from an empty set of outputs. The .dm text is
 * split into per-id blocks of command and value, and these are checked against spells.csv and
 * items.csv, read through Dom3DB and mapped to numbers with Generic. Most tests repeat over
 * several seeds, so each assertion must hold for every seed tried. The working directory must hold
 * both csv files.
 */
package bullshit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elmokki.Dom3DB;
import com.elmokki.Generic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import org.junit.Test;

/**
 * Runs the program as its start does, on the shipped spells.csv and items.csv, and reads what it
 * writes.
 */
public class BullshitTest {
  /**
   * Both collect and the blocked-file test walk these four suffixes.
   */
  static final String[] suffixes = {".dm", "_changelog.txt", "_by_school.txt", "_by_path.txt"};

  /** Starts the program and returns each file it wrote by suffix, deleting them. */
  static Map<String, String> generate(int seed, int settings) throws IOException {
    // Seed and settings are passed as strings, in that order.
    Bullshit.main(new String[] {"" + seed, "" + settings});
    return collect(seed);
  }

  /**
   * A missing file is skipped, so the map's size is the number of files the run wrote.
   */
  static Map<String, String> collect(int seed) throws IOException {
    Map<String, String> files = new HashMap<String, String>();
    for (String suffix : suffixes) {
      File file = new File("bullshitspells_" + seed + suffix);
      if (file.exists()) {
        files.put(suffix, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Deleting here keeps one run's output from being read as the next run's.
        file.delete();
      }
    }
    return files;
  }

  /** The mod's blocks of one kind by id, each command mapped to its last word. */
  static Map<Integer, Map<String, String>> blocks(String mod, String kind) {
    Map<Integer, Map<String, String>> blocks = new TreeMap<Integer, Map<String, String>>();
    Map<String, String> block = null;
    // Lines outside a block are ignored because block is null there. For "#selectspell 160" the
    // key is 160. Inside that block, "#path 0 4" maps "#path 0" to "4". A repeated command keeps
    // its last value.
    for (String line : mod.split("\n")) {
      if (line.startsWith(kind + " ")) {
        block = new HashMap<String, String>();
        blocks.put(Integer.parseInt(line.substring(kind.length() + 1)), block);
      } else if (line.startsWith("#end")) {
        block = null;
      } else if (block != null) {
        int last = line.lastIndexOf(' ');
        block.put(line.substring(0, last), line.substring(last + 1));
      }
    }
    return blocks;
  }

  /**
   * Both ends are included, so range(160, 180) holds 21 ids.
   */
  static TreeSet<Integer> range(int from, int to) {
    TreeSet<Integer> ids = new TreeSet<Integer>();
    for (int i = from; i <= to; i++)
      ids.add(i);
    return ids;
  }

  @Test
  public void startWritesTheSameModForTheSameSeed() throws IOException {
    PrintStream out = System.out;
    ByteArrayOutputStream usage = new ByteArrayOutputStream();
    // The finally restores stdout even if main throws, so later output is not swallowed.
    System.setOut(new PrintStream(usage));
    try {
      Bullshit.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Usage text is captured from a run with no arguments.
    assertTrue(usage.toString().contains(Bullshit.version));

    Bullshit.main(new String[] {"7"});
    // collect deletes the first run's files, so the second run must write its own.
    String first = collect(7).get(".dm");
    Bullshit.main(new String[] {"7"});
    Map<String, String> second = collect(7);
    assertTrue(first.startsWith("#modname \"Bullshit Spells, seed 7\""));
    assertEquals(first, second.get(".dm"));
    // With only a seed given, the .dm is the only file written.
    assertEquals(1, second.size());
  }

  @Test
  public void spellsAreKeptAndGroupsShareTheirPaths() throws IOException {
    for (int seed = 1; seed <= 10; seed++) {
      Map<Integer, Map<String, String>> spells = blocks(generate(seed, 0).get(".dm"), "#selectspell");
      // 181 is holy only, 182 has no p1 and 183 is national.
      assertEquals(range(160, 180), spells.keySet());
      // get returns null for an absent command, so a command missing from both spells of a pair
      // still counts as equal.
      for (String key : Arrays.asList("#path 0", "#path 1", "#pathlevel 0", "#pathlevel 1", "#researchlevel", "#school")) {
        assertEquals(spells.get(173).get(key), spells.get(174).get(key));
        assertEquals(spells.get(175).get(key), spells.get(176).get(key));
      }
      assertFalse(spells.get(173).containsKey("#path 1"));
      assertNotEquals(spells.get(173).get("#path 0"), spells.get(175).get("#path 0"));
      assertEquals("4", spells.get(177).get("#path 0"));
    }
  }

  @Test
  public void itemsAreKeptAndBoostersKeepTheirPath() throws IOException {
    for (int seed = 1; seed <= 6; seed++) {
      Map<Integer, Map<String, String>> items = blocks(generate(seed, 0).get(".dm"), "#selectitem");
      // 14 has con 12 and 15 has no name.
      assertEquals(range(2, 13), items.keySet());
      assertEquals("0", items.get(12).get("#mainpath"));
      // No item has a blood second path in the database, and none is given one.
      for (Map<String, String> item : items.values())
        assertNotEquals("7", item.get("#secondarypath"));
    }
  }

  /** Asserts that each block holds its database row's paths and path levels, under the given commands. */
  static void assertPathsKept(Map<Integer, Map<String, String>> blocks, Dom3DB db, String... commands) {
    for (int id : blocks.keySet()) {
      Map<String, String> block = blocks.get(id);
      String p2 = db.GetValue(id, "p2");
      // commands holds first path, first level, second path, second level. For example, p1 "F"
      // must appear as "0".
      assertEquals("" + Generic.shortPathToInteger(db.GetValue(id, "p1")), block.get(commands[0]));
      // An empty level reads as 0, so the block must hold "0" there.
      assertEquals("" + db.GetInteger("" + id, "lv1"), block.get(commands[1]));
      // With no p2 in the row, the second-path command must be absent from the block.
      assertEquals(p2.equals("") ? null : "" + Generic.shortPathToInteger(p2), block.get(commands[2]));
      assertEquals("" + db.GetInteger("" + id, "lv2"), block.get(commands[3]));
    }
  }

  @Test
  public void settingsKeepDatabaseValuesOrLeaveBlocksOut() throws IOException {
    Dom3DB spelldb = new Dom3DB("spells.csv");
    Dom3DB itemdb = new Dom3DB("items.csv");
    String mod = generate(5, 2 | 4 | 8 | 16 | 256).get(".dm");
    Map<Integer, Map<String, String>> spells = blocks(mod, "#selectspell");
    assertPathsKept(spells, spelldb, "#path 0", "#pathlevel 0", "#path 1", "#pathlevel 1");
    for (int id : spells.keySet()) {
      assertEquals(spelldb.GetValue(id, "research"), spells.get(id).get("#researchlevel"));
      assertEquals(spelldb.GetValue(id, "fatigue"), spells.get(id).get("#fatiguecost"));
      // stringToSchool ignores case, so "Evocation" gives 2.
      assertEquals("" + Generic.stringToSchool(spelldb.GetValue(id, "school")), spells.get(id).get("#school"));
    }
    // Fire Bolt is fire and evocation, Blood Boil blood and blood.
    assertEquals("0 2", spells.get(160).get("#path 0") + " " + spells.get(160).get("#school"));
    assertEquals("7 6", spells.get(172).get("#path 0") + " " + spells.get(172).get("#school"));
    Map<Integer, Map<String, String>> items = blocks(mod, "#selectitem");
    assertPathsKept(items, itemdb, "#mainpath", "#mainlevel", "#secondarypath", "#secondarylevel");
    for (int id : items.keySet()) {
      assertEquals(itemdb.GetValue(id, "con"), items.get(id).get("#constlevel"));
    }
    assertEquals("8", items.get(8).get("#constlevel"));

    // With bits 512 and 1024 set, the mod holds no spell or item blocks at all.
    assertFalse(generate(5, 512 | 1024).get(".dm").contains("#select"));
    // With bit 1 set, spell 183 gets a block.
    assertTrue(blocks(generate(5, 1).get(".dm"), "#selectspell").containsKey(183));
  }

  /** The lines of one level under a heading of a by-school or by-path list. */
  static String listed(String list, String heading, int level) {
    // The search for "Level n" starts at the heading, so a level under an earlier heading is not
    // matched. The result runs up to the next blank line.
    int start = list.indexOf("Level " + level + "\n", list.indexOf("\n" + heading + "\n"));
    return list.substring(start, list.indexOf("\n\n", start));
  }

  @Test
  public void reportsListSpellsAndLogOnlyChanges() throws IOException {
    Map<String, String> kept = generate(9, 2 | 4 | 8 | 16 | 256 | 32 | 64 | 128);
    String changelog = kept.get("_changelog.txt");
    // Each unchanged spell is logged as its name followed by a blank line, with no "- " detail
    // lines.
    assertTrue(changelog.contains("\nFire Bolt\n\n") && changelog.contains("\nMirror of Sight\n\n"));
    assertFalse(changelog.contains("\n- "));
    assertTrue(listed(kept.get("_by_school.txt"), "Evocation", 0).contains("\nFire Bolt "));
    assertTrue(listed(kept.get("_by_school.txt"), "Blood", 4).contains("\nBlood Boil "));
    assertTrue(listed(kept.get("_by_path.txt"), "Astral", 5).contains("\nMagic Duel "));
    assertTrue(listed(kept.get("_by_school.txt"), "Magic items (construction)", 8).contains("\nCrown of Stars "));

    Map<String, String> changed = generate(9, 32);
    // Only the .dm and the changelog are written for this setting.
    assertEquals(2, changed.size());
    Map<String, String> bolt = blocks(changed.get(".dm"), "#selectspell").get(160);
    // The path number and level are joined into the short form. For example, path "0" at level "1"
    // gives "F1".
    String paths = Generic.integerToShortPath(Integer.parseInt(bolt.get("#path 0"))) + bolt.get("#pathlevel 0");
    // A "Paths" line must appear exactly when the result differs from F1.
    assertEquals(!paths.equals("F1"), changed.get("_changelog.txt").contains("\nFire Bolt\n- Paths: F1 -> " + paths + "\n"));
  }

  @Test
  public void pathBoostsKeepTheirPathsUnlessTurnedOff() throws IOException {
    // Set once some seed moves both 179 and 180 away from their database paths with bits 2048 and
    // 4096 set.
    boolean moved = false;
    for (int seed = 1; seed <= 10; seed++) {
      Map<Integer, Map<String, String>> spells = blocks(generate(seed, 0).get(".dm"), "#selectspell");
      assertEquals("0", spells.get(179).get("#path 0"));
      assertEquals("4", spells.get(180).get("#path 0"));
      spells = blocks(generate(seed, 2048 | 4096).get(".dm"), "#selectspell");
      moved |= !spells.get(179).get("#path 0").equals("0") && !spells.get(180).get("#path 0").equals("4");
    }
    assertTrue(moved);
  }

  @Test
  public void fatigueFollowsBloodPaths() throws IOException {
    for (int seed = 1; seed <= 20; seed++) {
      Map<Integer, Map<String, String>> spells = blocks(generate(seed, 0).get(".dm"), "#selectspell");
      // Rituals: 170 was blood at 300, 171 earth at 200.
      assertEquals(hasBlood(spells.get(170)) ? "300" : "200", spells.get(170).get("#fatiguecost"));
      // Spell 171 is expected at 400 when it gains blood, against its database 200.
      assertEquals(hasBlood(spells.get(171)) ? "400" : "200", spells.get(171).get("#fatiguecost"));
      int boil = Integer.parseInt(spells.get(172).get("#fatiguecost"));
      // Without blood, Blood Boil's cost must fall between 50 and 120, bounds included.
      assertTrue(hasBlood(spells.get(172)) ? boil == 100 : boil >= 50 && boil <= 120);
      assertEquals("10", spells.get(178).get("#fatiguecost"));
    }
  }

  @Test
  public void filesThatCannotBeOpenedStopTheRun() throws IOException, InterruptedException {
    for (String suffix : suffixes) {
      File blocked = new File("bullshitspells_3" + suffix);
      // A directory with the output's name makes that file impossible to open as a file.
      blocked.mkdir();
      try {
        generate(3, 32 | 64 | 128);
        fail(suffix);
      } catch (UncheckedIOException e) {
        // The message must name the file that failed.
        assertTrue(e.getMessage().contains(blocked.getName()));
      } finally {
        blocked.delete();
        // Files written before the failure are removed so the next suffix starts clean.
        collect(3);
      }
    }
    File empty = Files.createTempDirectory("bullshit").toFile();
    // A separate JVM is run from target/classes in an empty temp directory, so no spells.csv can
    // be found.
    Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        new File("target/classes").getAbsolutePath(), "bullshit.Bullshit", "3")
        .directory(empty).redirectErrorStream(true).start();
    String out = new String(run.getInputStream().readAllBytes(), "UTF-8");
    // Exit code 1 shows that the missing-file exception ends the process.
    assertEquals(1, run.waitFor());
    assertTrue(out, out.contains("UncheckedIOException: java.io.FileNotFoundException: spells.csv"));
    empty.delete();
  }

  static boolean hasBlood(Map<String, String> spell) {
    // Path number 7 is blood, at either path slot.
    return "7".equals(spell.get("#path 0")) || "7".equals(spell.get("#path 1"));
  }
}
