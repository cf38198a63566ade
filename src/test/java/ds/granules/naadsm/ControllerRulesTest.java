/*
 * Checks two rules that the resplit and portionaldynamicmerge Controllers rest on. First, a day
 * report is cut into events by reading each event's type and its own length fields. Second, the
 * split and restore messages of a resplit cover every piece of every worker exactly once. Reports
 * are built byte by byte with ByteBuffer. Event types are compared through a reflective getType
 * call, so the event classes of either package fit.
 */
package ds.granules.naadsm;

import ds.granules.naadsm.resplit.Controller;
import ds.granules.naadsm.resplit.event.Checkpoint;
import ds.granules.naadsm.resplit.event.EndOfDayEvent;
import ds.granules.naadsm.resplit.event.EventType;
import ds.granules.naadsm.resplit.event.MultiRestore;
import ds.granules.naadsm.resplit.event.MultiSplitByDensity;
import ds.granules.naadsm.resplit.event.OutputVariableValue;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the portionaldynamicmerge and resplit Controllers rest on. */
class ControllerRulesTest {

  /** A day report as the simulator writes it: an exposure, two output variables, a checkpoint. */
  static ByteBuffer report(int extra) {
    // The capacity is exact: 26 bytes for the exposure, 29 and 21 for the two output variables, 17
    // for the checkpoint, extra for the caller's events and 13 for the end-of-day event every
    // caller appends. As a result, array() has no trailing zero bytes for the parser to meet.
    ByteBuffer report = ByteBuffer.allocate(26 + 29 + 21 + 17 + extra + 13);
    report.putInt(3).putInt(1).putInt(2).putInt(5).putInt(9).putInt(1).put((byte) 1).put((byte) 1);
    // Named output variable: 8 is the length of "infected", and the byte after the name is 0 with
    // an int value 7 following. The next variable has name length 0 and byte 1 with a float 0.5,
    // as the getIValue and getFValue asserts show.
    report.putInt(15).putInt(1).putInt(1).putInt(8).put("infected".getBytes()).put((byte) 0).putInt(7);
    report.putInt(15).putInt(1).putInt(2).putInt(0).put((byte) 1).putFloat(0.5f);
    report.putInt(12).putInt(1).putInt(5).put("abcde".getBytes());
    return report;
  }

  /**
   * Joins each event's getType result with a trailing space, so the expected strings end in a
   * space.
   */
  static String types(List<?> events) throws Exception {
    String types = "";
    for (Object event : events) {
      types += event.getClass().getMethod("getType").invoke(event) + " ";
    }
    return types;
  }

  @Test
  void reportsWithVariableLengthEventsAreParsedEventByEvent() throws Exception {
    // The extra length is 24 for the type 21 event, 25 for the type 22 event with four content
    // bytes, and 16 for the type 13 event with three. Each length prefix must be honoured, or the
    // following type 1 end of day would be misread.
    ByteBuffer resplit = report(24 + 25 + 16);
    resplit.putInt(21).putInt(1).putInt(3).putFloat(0.25f).putFloat(0.5f).putInt(2);
    resplit.putInt(22).putInt(1).put((byte) 1).putInt(3).putInt(2).putInt(4).put("wxyz".getBytes());
    resplit.putInt(13).putInt(1).put((byte) 0).putInt(3).put("xyz".getBytes());
    resplit.putInt(1).putInt(1).putInt(2).put((byte) 1);
    LinkedList<EventType> events = Controller.parseEvents(resplit.array());
    assertEquals("3 15 15 12 21 22 13 1 ", types(events));
    OutputVariableValue named = (OutputVariableValue) events.get(1);
    assertEquals("infected 7", named.getName() + " " + named.getIValue());
    assertEquals(0.5f, ((OutputVariableValue) events.get(2)).getFValue());
    assertEquals(2, ((MultiSplitByDensity) events.get(4)).activePiece);
    assertEquals("wxyz", new String(((MultiRestore) events.get(5)).getContent()));
    assertEquals(2, ((EndOfDayEvent) events.get(7)).getDayNumber());

    ByteBuffer pdm = report(0);
    pdm.putInt(1).putInt(1).putInt(2).put((byte) 1);
    // The portionaldynamicmerge parseEvents is reached by reflection with setAccessible, and is
    // given a report with no extra events.
    Method parse = ds.granules.naadsm.portionaldynamicmerge.Controller.class
      .getDeclaredMethod("parseEvents", byte[].class);
    parse.setAccessible(true);
    assertEquals("3 15 15 12 1 ", types((List<?>) parse.invoke(
      new ds.granules.naadsm.portionaldynamicmerge.Controller(), pdm.array())));
  }

  @Test
  void aResplitGivesEveryPieceOfEveryWorkerToExactlyOneWorker() throws Exception {
    Controller controller = new Controller();
    // Rows of three to five worker timings, from very uneven to equal; each row becomes a ratio,
    // then split and restore messages.
    double[][] timings = { { 30, 5021, 31 }, { 4152, 5144, 513 }, { 1000, 1000, 1000, 1000 },
                           { 6000, 10, 10, 10 }, { 10, 10, 6000 }, { 1828, 4102, 4706, 4280, 162 } };
    for (double[] times : timings) {
      int workers = times.length;
      double[] ratio = controller.convertTimeToRatio(times);
      LinkedList<MultiSplitByDensity> splits = controller.createResplitMessages(ratio);
      // One split message per worker, in worker order.
      assertEquals(workers, splits.size());
      List<String> pieces = new ArrayList<String>();
      Checkpoint[] checkpoints = new Checkpoint[workers];
      for (int i = 0; i < workers; i++) {
        assertEquals(i, splits.get(i).getWorkerID());
        for (int piece = 1; piece <= splits.get(i).numberOfPieces; piece++) {
          // Each piece is recorded as worker:piece/count; for example, worker 2 with three pieces
          // gives 2:1/3, 2:2/3 and 2:3/3.
          pieces.add(i + ":" + piece + "/" + splits.get(i).numberOfPieces);
        }
        checkpoints[i] = new Checkpoint();
        // Each checkpoint's single content byte is its worker index, so every restore shows whose
        // checkpoint it carries.
        checkpoints[i].setContent(new byte[] { (byte) i });
      }
      LinkedList<byte[]> restores = controller.createRestoreMessage(ratio, checkpoints);
      assertEquals(workers, restores.size());
      List<String> restored = new ArrayList<String>();
      for (int i = 0; i < workers; i++) {
        LinkedList<EventType> events = Controller.parseEvents(restores.get(i));
        // The first restore event each worker receives must have overwrite set.
        assertTrue(((MultiRestore) events.getFirst()).getOverwrite());
        for (EventType event : events) {
          MultiRestore restore = (MultiRestore) event;
          ByteBuffer bytes = ByteBuffer.wrap(restore.marshalling());
          assertEquals(i, restore.getWorkerID());
          // Reads the piece count at byte offset 9 and the piece number at offset 13 of the
          // marshalled restore, and prefixes them with the checkpoint's worker byte.
          restored.add(restore.getContent()[0] + ":" + bytes.getInt(13) + "/" + bytes.getInt(9));
        }
      }
      Collections.sort(restored);
      Collections.sort(pieces);
      // After sorting, the restored entries must equal the split pieces one for one, so no piece
      // is lost or sent twice; the timing row is the failure message.
      assertEquals(pieces, restored, java.util.Arrays.toString(times));
    }
  }
}
