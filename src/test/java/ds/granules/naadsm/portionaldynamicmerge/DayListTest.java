/*
 * Checks DayList's map file format. DayList.main copies a map file in the Controller's format and
 * normalizes its spacing. The copy is then read back, and each day's merge and split nodes are
 * drained in order.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The map file: the day lines the Controller writes, read back and written again by DayList. */
class DayListTest {
  @TempDir File dir;

  /**
   * Merges are drained before splits until each getter returns null, so the day's nodes are used
   * up by the call.
   */
  static String operations(LBDayNode day) {
    String text = "";
    LBOperationNode node;
    while ((node = day.getMergeNode()) != null) {
      text += "m" + node.getSource() + ">" + node.getTarget() + " ";
    }
    while ((node = day.getSplitNode()) != null) {
      text += "s" + node.getSource() + ">" + node.getTarget() + " ";
    }
    return day.getDayNum() + ": " + text;
  }

  @Test
  void theControllersLinesAreReadAndWrittenInTheSameFormat() throws Exception {
    File map = new File(dir, "mapFile.txt");
    File copy = new File(dir, "copy.txt");
    Files.writeString(map.toPath(), "1| | 0 1 \n3|  2 1 0 3| 0 1 2 3 \n4| | \n");
    DayList.main(new String[] { map.getPath(), copy.getPath() });
    // The merge field's stray spaces are normalized: "|  2 1 0 3|" comes back as "| 2 1 0 3 |".
    assertEquals("1| | 0 1 \n3| 2 1 0 3 | 0 1 2 3 \n4| | \n", Files.readString(copy.toPath()));

    DayList list = new DayList();
    list.readListFromFile(copy.getPath());
    assertEquals(3, list.getDayNum());
    // The day 1 split field "0 1" reads as one split, from worker 0 to worker 1.
    assertEquals("1: s0>1 ", operations(list.getCurrentDay()));
    // Numbers pair off as source and target, so "2 1 0 3" gives merges 2>1 and 0>3, and "0 1 2 3"
    // gives splits 0>1 and 2>3.
    assertEquals("3: m2>1 m0>3 s0>1 s2>3 ", operations(list.getCurrentDay()));
    assertEquals("4: ", operations(list.getCurrentDay()));
    // Once the last day is read, getCurrentDay returns null.
    assertNull(list.getCurrentDay());
  }
}
