package ds.granules.naadsm.portionaldynamicmerge;

/**
 * One load-balancing decision of a day: a merge or a split with a source and a target worker.
 */
public class LBOperationNode {
	int source;
	int target;

	public LBOperationNode(int source, int target){
		this.source = source;
		this.target = target;
	}

	public int getSource(){
		return this.source;
	}

	public int getTarget(){
		return this.target;
	}
}
