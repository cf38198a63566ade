package ds.granules.naadsm.dynamicmerge;

import java.io.Serializable;
import java.util.LinkedList;

/**
 *  For Worker distribution.
 */
public class WorkerList implements Serializable {

    // Scheduling structure.
    public LinkedList<WorkerNode> list;

    /**
     * Active workers in spatial order: neighbours in this list are adjacent regions, which
     * splitting and merging depend on.
     */
    public LinkedList<WorkerNode> activeList;

    // Number of workers
    int numberOfWorkers;

    int numberOfActiveWorkers;

    public int currentDay;


    public WorkerList(int numberOfWorkers) {
        this.numberOfWorkers = numberOfWorkers;
        this.numberOfActiveWorkers = 0;
        list = new LinkedList<WorkerNode> ();
        activeList = new LinkedList<WorkerNode>();

        for (int i=0;i<numberOfWorkers;i++) {
            WorkerNode node = new WorkerNode(i);
            list.add(node);
        }
    }

    public WorkerList() {
        list = new LinkedList<WorkerNode> ();
        activeList = new LinkedList<WorkerNode>();
        this.numberOfWorkers = 0;
        this.numberOfActiveWorkers = 0;
    }

    /**
     * Tell Controller which worker is splitted from this given worker.
     */
    public int getSplittedWorker(int worker) {
        // Returns the list index of the worker just after the given one in activeList. It throws
        // if that worker is the last active one or is not active.
        return this.list.indexOf(this.activeList.get(activeList.indexOf(this.list.get(worker)) + 1));
    }

    // Return the execution time of this node, which is extracted by start time and finish time.
    public long executionTime(int worker) {
        return list.get(worker).executionTime;
    }

    /**
     * Get the number of workers.
     */
    public int numberOfWorkers() {
        return numberOfWorkers;
    }

    /**
     *  Get the number of active workers.
     */
    public int numberOfActiveWorkers() {
        return numberOfActiveWorkers;
    }

    /**
     *  Get the number of spare workers.
     */
    public int numberOfSpareWorkers() {
        return numberOfWorkers - numberOfActiveWorkers;
    }

    /**
     *  Mark worker as 'finish day'
     */
    public void finishWorker(int worker) {
        list.get(worker).finish();
    }

    // Take action to inform all workers to start in new day.
    public void startAll() {
        int size = numberOfWorkers;
        for(int i = 0; i < size; i++) {
            this.list.get(i).justMerged = false;
            this.list.get(i).start();
        }
    }
    /**
     * Explicitly stop node 'node'.
     */
    public void stop(int node) {
        list.get(node).stop();
    }
    /**
     * Return true if a worker is activated successfully
     */
    public boolean activateWorker(int worker, int position) {
        boolean success = list.get(worker).activate();
        if (success) {
            // The position is the index in activeList, so it decides where the worker sits among
            // its active neighbours.
            activeList.add(position, list.get(worker));
            numberOfActiveWorkers++;
        }
        return success;
    }

    /**
     * Return true if a worker is deactivated successfully
     */
    public boolean deactivateWorker(int worker) {
        boolean success = list.get(worker).deactivate();
        if (success) {
            // The counter drops only when the node was both active and present in activeList.
            success = activeList.remove(list.get(worker));
        }
        if (success) {
            numberOfActiveWorkers--;
        }
        return success;
    }

    /**
     *  Get the index of the first inactive worker.
     */
    public int nextSpareWorker() {
        for (int i=0;i<list.size();i++) {
            if (!list.get(i).isActive()) {
                return i;
            }
        }

        // No spare worker.
        return -1;
    }

    /**
     * Split a worker to create a new split worker.
     */
    public float splitWorker(int worker) {
        WorkerNode current = list.get(worker);
        if (!current.isActive()) {
            return Float.NaN;
        }
        System.out.println(current.leftBound + " " + current.rightBound + " " + current.upperBound + " " + current.lowerBound);
        // Create new split worker
        WorkerNode split = list.get(nextSpareWorker());
        // The split worker takes the east half of the longitude range. For example, for a range
        // from 10 to 20, the split gets 15 to 20 and the current worker keeps 10 to 15.
        split.leftBound = 0.5f * (current.leftBound + current.rightBound);
        split.rightBound = current.rightBound;
        split.upperBound = current.upperBound;
        split.lowerBound = current.lowerBound;
        System.out.println(split.leftBound + " " + split.rightBound + " " + split.upperBound + " " + split.lowerBound);
        // nextSpareWorker still returns the same index because the split has not been activated
        // yet. It is inserted right after the current worker so that activeList order stays
        // spatial.
        activateWorker(nextSpareWorker(), this.activeList.indexOf(this.list.get(worker)) + 1);

        // Update the current one
        current.rightBound = 0.5f * (current.leftBound + current.rightBound);
        return split.leftBound;
    }

    /**
     *  Merge two adjacent workers.
     */
    public boolean mergeWorkers(int first, int second) {
        WorkerNode w1 = list.get(first);
        WorkerNode w2 = list.get(second);

        //With the new structure (list), only pure adjacent worker could be merged.
        if(Math.abs(this.activeList.indexOf(w1) - this.activeList.indexOf(w2)) != 1) {
            return false;
        }
        //Really MERGE
        w1.justMerged = true;
        // The first worker keeps the union of the two longitude ranges; latitude bounds are left
        // unchanged.
        w1.leftBound = Math.min(w1.leftBound, w2.leftBound);
        w1.rightBound = Math.max(w1.rightBound, w2.rightBound);
        this.deactivateWorker(second);

        return true;
    }
    /**
     *  Check if all workers are deemed to be finished.
     */
    public boolean isAllFinished() {
        boolean flag = true;
        for(int i = 0; i < list.size(); i++) {
            // Inactive workers count as finished.
            if(list.get(i).isFinished() || !list.get(i).isActive())
                continue;
            flag = false;
            break;
        }

        return flag;
    }

    /**
     * Check if all workers are done: could be either finished or broken.
     */
    public boolean isAllDone() {
        boolean flag = true;
        for(int i = 0; i < numberOfWorkers; i++) {
            if(list.get(i).isDone() || !list.get(i).isActive())
                continue;
            flag = false;
            break;
        }
        return flag;
    }

}
