/*
 * Checks the output tracking of a reducer fed by two operations: it keeps awaiting until each
 * distinct feeder has reported, a repeat from one feeder counts once, and resetOutputTracker
 * starts a new round.
 */
package ds.granules.operation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReduceWiringTest {

  /**
   * Op adds only an empty execute, so the tests exercise the base class's wiring alone.
   */
  static class Op extends MapReduceBase {
    public void execute() {
    }
  }

  @Test
  void aReducerAwaitsEveryDistinctFeedingInstanceInEachRound() {
    Op first = new Op();
    Op second = new Op();
    Op reducer = new Op();
    first.addReduce(reducer);
    second.addReduce(reducer);
    reducer.setReceivedOutputFrom(first.getInstanceIdentifier());
    reducer.setReceivedOutputFrom(first.getInstanceIdentifier());
    assertTrue(reducer.isAwaitingOutputs());
    reducer.setReceivedOutputFrom(second.getInstanceIdentifier());
    assertFalse(reducer.isAwaitingOutputs());
    reducer.resetOutputTracker();
    reducer.setReceivedOutputFrom(second.getInstanceIdentifier());
    assertTrue(reducer.isAwaitingOutputs());
  }
}
