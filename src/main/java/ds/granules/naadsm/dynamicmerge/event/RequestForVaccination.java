/*
 * Encodes a vaccination request: worker ID, day, herd index, priority, reason, a flag and a
 * minimum day. marshalling writes the fields in a fixed order into a buffer sized by EventSize.
 * unmarshalling reads them back in the same order from offset 4, after the type code the factory
 * already read. Both go through the index cursor and the temp scratch array, so reordering fields
 * in one method needs the same change in the other.
 */
package ds.granules.naadsm.dynamicmerge.event;

public class RequestForVaccination extends EventType {
    int index;
    int worker_ID;    
    int day_number;
    int index_of_herds;
    int priority;
    int reason;
    boolean flag;
    int minDay;
    byte[] bytes;
    byte[] temp;
    
     public RequestForVaccination(){
      type = EventType.REQUEST_FOR_VACCINATION;
      index =0;
      bytes = new byte[EventType.EventSize[type]];
      temp = new byte[4];
    }
    
     /**
      * Writes type, worker ID, day number, herd index, priority and reason as 4-byte big-endian
      * ints. The flag follows as one byte, then minDay as a 4-byte int. That is 29 bytes written.
      */
     public byte[] marshalling(){
      index =0;
      bytes = new byte[EventType.EventSize[type]];
      temp = new byte[4];
      temp = EventTypeFactory.int2bytes(type);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(worker_ID);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(day_number);
     getNextBytes(4);
      temp = EventTypeFactory.int2bytes(index_of_herds);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(priority);
      getNextBytes(4);
      temp = EventTypeFactory.int2bytes(reason);
      getNextBytes(4);
      if(flag){
          temp[0] = 1;
      }
      else{
          temp[0] = 0;
      }
      getNextBytes(1);
      // minDay follows the single flag byte, so it starts at offset 25 and is not 4-aligned.
      temp = EventTypeFactory.int2bytes(minDay);
      getNextBytes(4);
      
      return bytes;
    }
    
     public RequestForVaccination unmarshalling(byte[] bytes){
      this.bytes = bytes;
      index = 4;
      // A fresh scratch array guarantees four bytes for each read, whatever marshalling left in
      // temp.
      temp = new byte[4];
      getNextValue(4);
      worker_ID = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      day_number = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      index_of_herds = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      priority = EventTypeFactory.bytes2int(temp);
      getNextValue(4);
      reason = EventTypeFactory.bytes2int(temp);
      getNextValue(1);
      
      // Only an exact 1 sets flag. marshalling writes only 1 or 0, so its output round-trips.
      if(temp[0]==1)flag=true;
      else flag=false;
      // Reads offsets 25–28, the unaligned position where marshalling wrote minDay.
      getNextValue(4);
      minDay = EventTypeFactory.bytes2int(temp);
      return this;
    }
    
    
     /**
      * Copies size bytes of temp into bytes at index and advances it. The buffer must hold all 29
      * bytes, or the copy throws.
      */
     public void getNextBytes(int size) {
      for(int i = 0;i<size;i++){
       bytes[i+index] = temp[i];
      }
      index += size;
    }
    
     public void getNextValue(int size) {
      for(int i = 0;i<size;i++){
       temp[i] = bytes[i+index];
      }
      index += size;
    }
	 public int getType(){return REQUEST_FOR_VACCINATION;}
}
