/*
 * Holds an ordered list of day records, each a day number with a merge list and a split list of
 * source/target pairs, read from or written to a text file. Lines look like "3| 1 2 5 6 | 4 7",
 * and writeMapToFile emits the same layout, so a written file can be read back. getCurrentDay
 * hands out days in order through a cursor that resetCurrentDay rewinds.
 */
package ds.granules.naadsm.portionaldynamicmerge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class DayList {

	/**
	 * Returns the day at the cursor and advances it, or null once every day has been handed out;
	 * on a three-day list the fourth call returns null.
	 */
	public LBDayNode getCurrentDay(){
		if(currentDay >= dayList.size())
			return null;
		LBDayNode node = this.dayList.get(currentDay);
		this.currentDay++;
		 
		
		return node;
	}
	
	public void resetCurrentDay(){
		this.currentDay = 0;
	}
	LinkedList<LBDayNode> dayList = new LinkedList<LBDayNode>();
	int currentDay = 0;
	public void addNextDay(LBDayNode node){
		this.dayList.add(node);
	}
	
	private LinkedList<LBOperationNode> putListIntoNodes(String[] list){
		LinkedList<LBOperationNode> nodeList = new LinkedList<LBOperationNode>();
		
		// Splitting an empty section yields a single empty string, so a length of one means there
		// are no pairs.
		if(list.length <= 1)
			return nodeList;
		
		// Entries are taken in pairs, source then target: "1 2 5 6" gives (1,2) and (5,6).
		for(int i = 0; i < list.length; i += 2){
			LBOperationNode operationNode = new LBOperationNode(
					Integer.parseInt(list[i]), Integer.parseInt(list[i + 1]));
			nodeList.add(operationNode);	
		}
		return nodeList;
	}
	
	public void readListFromFile(String Filename){
		dayList = new LinkedList<LBDayNode>();
		File mapFile = new File(Filename);
		try (BufferedReader reader = new BufferedReader(new FileReader(mapFile))) {
			String line;
			while((line = reader.readLine()) != null ){
				// The bar is escaped because split takes a regular expression.
				String[] parts = line.split("\\|");
				
				LBDayNode node = new LBDayNode();
				node.setDayNum(Integer.parseInt(parts[0].trim()));
				
				// Each line holds the day number, the merge list and the split list
				String[] mergeList = parts[1].trim().split(" ");
				String[] splitList = parts[2].trim().split(" ");
				
				node.setMergeList(putListIntoNodes(mergeList));
				node.setSplitList(putListIntoNodes(splitList));	
				
				addNextDay(node);
			}
	
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Each day is walked with its own merge and split cursors, starting from wherever they stand.
	 * Resetting them afterwards lets later readers start again from the first pair.
	 */
	public void printMap(){
		LBDayNode currentNode = new LBDayNode();
		Iterator<LBDayNode> i = dayList.iterator(); 
		while(i.hasNext()){
			currentNode = i.next();
			System.out.print(currentNode.getDayNum());
			System.out.print("|");

			LBOperationNode node;
			while((node = currentNode.getMergeNode()) != null){
				System.out.print(node.getSource() + " " 
				 + node.getTarget() + " ");
			}
			System.out.print("|");
			while((node = currentNode.getSplitNode()) != null){
				System.out.print(node.getSource() + " " 
				 + node.getTarget() + " ");
			}
			System.out.println("");
			currentNode.resetMergeIterator();
			currentNode.resetSplitIterator();
		}
	}
	public void writeMapToFile(String filename){
		File mapFile = new File(filename);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(mapFile));
			LBDayNode currentNode = new LBDayNode();
			Iterator<LBDayNode> i = dayList.iterator(); 
			while(i.hasNext()){
				currentNode = i.next();
				String line = new String();
				line += currentNode.getDayNum();
				line += "|";
				line += " ";

				LBOperationNode node;
				while((node = currentNode.getMergeNode()) != null){
					line += (node.getSource() + " " + node.getTarget() + " ");
				}
				// The extra spaces around the bars are removed by trim when the file is read back.
				line += ("| ");
				while((node = currentNode.getSplitNode()) != null){
					line += (node.getSource() + " " + node.getTarget() + " ");
				}
				line = line + "\n";
				writer.write(line);
				writer.flush();
				currentNode.resetMergeIterator();
				currentNode.resetSplitIterator();
			}
			
			writer.close();
	
	    }catch(IOException e){
	    	e.printStackTrace();
	    }
	
	}
	/**
	 * This is the number of days stored, not the cursor position.
	 */
	public int getDayNum(){
		return dayList.size();
	}
	
	public static void main(String[] args) {
		DayList list = new DayList();
		list.readListFromFile(args.length > 0 ? args[0] : "/s/nodehost/e/proj/granules/sampleuser/Granules/trunk/bin/testfile.txt");
		list.printMap();
		list.writeMapToFile(args.length > 1 ? args[1] : "/s/nodehost/e/proj/granules/sampleuser/Granules/trunk/bin/testfile2.txt");
	}
}
