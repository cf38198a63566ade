/*
 * Checks WorkerList bookkeeping. A split hands part of a worker's range to a spare placed after it
 * in active order, merges succeed only between neighbours, and completion counts a merged-away
 * worker as done.
 */
package ds.granules.naadsm.dynamicmerge;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkerListTest {

  /**
   * Active workers are mapped to their numbers so their order can be compared with a plain list.
   */
  static List<Integer> active(WorkerList workers) {
    return workers.activeList.stream().map(WorkerNode::getWorkerNumber).collect(Collectors.toList());
  }

  @Test
  void splitHandsTheEastHalfToASpareBesideItAndOnlyNeighboursMerge() {
    WorkerList workers = new WorkerList(3);
    workers.activateWorker(0, 0);
    workers.list.get(0).setBoundaries(10, 0, 0, 10);
    // The first split returns 5, the midpoint of 0..10. The second returns 2.5, halving worker 0's
    // remaining 0..5, and spare 2 takes 2.5..5 as the asserts below show.
    assertEquals(5f, workers.splitWorker(0));
    assertEquals(2.5f, workers.splitWorker(0));
    // Each spare is placed right after the worker it split from. Worker 1 came after 0 first, then
    // worker 2 went between them.
    assertEquals(List.of(0, 2, 1), active(workers));
    assertEquals(2, workers.getSplittedWorker(0));
    assertEquals(0, workers.numberOfSpareWorkers());
    assertEquals(2.5f, workers.list.get(2).leftBound);
    assertEquals(5f, workers.list.get(2).rightBound);

    // In the order 0, 2, 1, workers 0 and 1 are not adjacent, so the merge is refused.
    assertFalse(workers.mergeWorkers(0, 1));
    // Worker 2 absorbs worker 1, so 2's right bound grows from 5 to 1's 10 and worker 1 leaves the
    // active list.
    assertTrue(workers.mergeWorkers(2, 1));
    assertEquals(List.of(0, 2), active(workers));
    assertEquals(10f, workers.list.get(2).rightBound);
    // The merged-away worker becomes the spare handed out next.
    assertEquals(1, workers.nextSpareWorker());

    // The merged-away worker counts as done; the others must report.
    workers.startAll();
    workers.stop(0);
    assertFalse(workers.isAllDone());
    workers.stop(2);
    assertTrue(workers.isAllDone());
  }
}
