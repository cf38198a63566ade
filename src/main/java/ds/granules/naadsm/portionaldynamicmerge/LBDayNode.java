/*
 * Stores one day's number and two ordered lists of source/target operations, each read through its
 * own cursor. getMergeNode and getSplitNode return the next entry and advance, returning null at
 * the end until the matching reset rewinds the cursor to zero.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import java.util.LinkedList;

public class LBDayNode {
	void resetSplitIterator(){
		this.splitIterator = 0;
	}
	void resetMergeIterator(){
		this.mergeIterator = 0;
	}
	
	int getDayNum(){
		return this.dayNum;
	}
	void setDayNum(int day){
		this.dayNum = day;
	}
	int dayNum;
	LinkedList<LBOperationNode> splitList = new LinkedList<LBOperationNode>();
	LinkedList<LBOperationNode> mergeList = new LinkedList<LBOperationNode>();
	int splitIterator = 0;
	int mergeIterator = 0;
	
	/**
	 * Adding appends after existing entries, so a cursor already at the end returns the new node
	 * on its next call.
	 */
	public void addSplitNode(int source, int target){
		LBOperationNode splitNode = new LBOperationNode(source, target);
		splitList.add(splitNode);
	}
	
	public void addMergeNode(int source, int target){
		LBOperationNode mergeNode = new LBOperationNode(source, target);
		mergeList.add(mergeNode);
	}
	
	public LBOperationNode getSplitNode(){
		if(splitIterator >= splitList.size())
			return null;
		LBOperationNode splitNode = splitList.get(splitIterator);
		splitIterator ++;		
		return splitNode;
	}
	
	public LBOperationNode getMergeNode(){
		if(mergeIterator >= mergeList.size())
			return null;
		LBOperationNode mergeNode = mergeList.get(mergeIterator);
		mergeIterator ++;		
		return mergeNode;
	}
	
	public void setSplitList(LinkedList<LBOperationNode> splitList){
		this.splitList = splitList;
	}
	public void setMergeList(LinkedList<LBOperationNode> mergeList){
		this.mergeList = mergeList;
	}
}
