/*
 * Tracks a fixed pool of worker nodes, indexed by id in list, and keeps the active ones in
 * activeList in pipeline order. Activation inserts at a chosen position. A split inserts the
 * lowest-numbered spare right after a worker. A merge deactivates the second of two neighbours.
 * The counters change only when the node change and the activeList change both succeed.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import ds.granules.naadsm.ml.Predictor;

import java.io.Serializable;
import java.util.LinkedList;

public class WorkerList implements Serializable
{
	/**
	 * Every node; the numbered constructor creates them so a node's index equals its id.
	 */
	public LinkedList<WorkerNode> list;
	/**
	 * Order is meaningful: getSplittedWorker and mergeWorkers read neighbours from it.
	 */
	public LinkedList<WorkerNode> activeList;
	int numberOfWorkers;
	int numberOfActiveWorkers;
	public int currentDay;

	public WorkerList(int num)
	{
		numberOfWorkers = num;
		numberOfActiveWorkers = 0;
		list = new LinkedList<WorkerNode>();
		activeList = new LinkedList<WorkerNode>();

		for (int i = 0; i < num; i++)
			list.add(new WorkerNode(i));
	}

	// for state clear
	public WorkerList()
	{
		list = new LinkedList<WorkerNode>();
		activeList = new LinkedList<WorkerNode>();
		numberOfWorkers = 0;
		numberOfActiveWorkers = 0;
	}

	/**
	 * For example, with activeList holding workers 0, 3 and 1, num 3 sits at position 1, the next
	 * entry is worker 1, and 1 is returned. For an inactive num, indexOf gives -1, so the first
	 * active worker is returned; for the last active one, get throws.
	 */
	public int getSplittedWorker(int num)
	{
		// The outer indexOf maps the next worker in activeList to its index in list.
		return list.indexOf(activeList
				.get(activeList.indexOf(list.get(num)) + 1));
	}

	public double getJudgementTime(int num)
	{
		return list.get(num).getJudgementTime();
	}

	public double getExecutionTime(int num) {
		return list.get(num).getExecutionTime();
	}

	public double getPredictedTime(int num) {
		return list.get(num).getPredictedTime();
	}

	public int numberOfWorkers()
	{
		return numberOfWorkers;
	}

	// for stats
	public int numberOfActiveWorkers()
	{
		return numberOfActiveWorkers;
	}

	public int numberOfSpareWorkers()
	{
		return numberOfWorkers - numberOfActiveWorkers;
	}

	public void finishWorker(int num)
	{
		list.get(num).finish();
	}

	public void startAll()
	{
		// Loops over numberOfWorkers, which the no-argument constructor leaves at zero.
		for (int i = 0; i < numberOfWorkers; i++)
		{
			list.get(i).justMerged = false;
			list.get(i).start();
		}
	}

	// just use start and stop alternatively, and normally it won't go beyond
	// the days that haven't happened.
	public void stop(int num, double predictedTime)
	{
		list.get(num).stop(predictedTime);
	}

	public void stop(int num, Predictor predictor, double[] array)
	{
		list.get(num).stop(predictor, array);
	}

	public void stop(int num)
	{
		list.get(num).stop();
	}

	public boolean activateWorker(int num, int pos)
	{
		// The node decides whether activation succeeds; pos must be between 0 and the active list
		// size.
		boolean succ = list.get(num).activate();
		if (succ)
		{
			activeList.add(pos, list.get(num));
			numberOfActiveWorkers++;
		}
		return succ;
	}

	public boolean deactivateWorker(int num)
	{
		boolean succ = list.get(num).deactivate();
		if (succ)
			succ = activeList.remove(list.get(num));
		if (succ)
			numberOfActiveWorkers--;
		return succ;
	}

	/**
	 * Lowest-index inactive worker, or -1 when all are active.
	 */
	public int nextSpareWorker()
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isActive() == false)
				return i;
		}

		return -1;
	}

	public void splitWorker(int num)
	{
		WorkerNode worker = list.get(num);

		if (!worker.isActive()) return;

		// don't split if no spare worker is available
		int spare = nextSpareWorker();
		if (spare < 0) return;

		// The spare is placed directly after num, so num's successor in the pipeline becomes the
		// spare.
		activateWorker(spare,
				activeList.indexOf(list.get(num)) + 1);
	}

	public boolean mergeWorkers(int worker1, int worker2)
	{
		WorkerNode w1 = list.get(worker1);
		WorkerNode w2 = list.get(worker2);
		// Only neighbours in active order merge; worker1 stays, worker2 is deactivated, and the
		// deactivation result is not checked.
		if (Math.abs(activeList.indexOf(w1) - activeList.indexOf(w2)) != 1)
			return false;

		w1.justMerged = true;

		deactivateWorker(worker2);

		return true;
	}

	/**
	 * Inactive workers are skipped, so this is true when no worker is active.
	 */
	public boolean isAllFinished()
	{
		boolean done = true;

		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isFinished() == false
					&& list.get(i).isActive())
			{
				done = false;
				break;
			}
		}

		return done;
	}

	public boolean isAllDone()
	{
		boolean done = true;
		for (int i = 0; i < numberOfWorkers; i++)
		{
			// Only active workers count; the first unfinished one is logged.
			if (list.get(i).isDone() == false && list.get(i).isActive())
			{
				System.out.println("Worker " + i + " is not done yet.");
				done = false;
				break;
			}
		}

		return done;
	}
}
