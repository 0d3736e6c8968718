package talvator.belsaren;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds top-level values only; container children hang off their containers and are serialized
 * breadth-first after them.
 */
public class MonkeyCObjectList extends ArrayList<MonkeyCValue<?>> {
    
	private static final long serialVersionUID = -8058543222042601383L;

	private LinkedList<MonkeyCValue<?>> inputQueue;
	private LinkedList<MonkeyCValue<?>> pendingQueue;
	
	/**
	 * Expose the serialization queue as a member so that we don't have to
	 * re-allocate it again and again every time we want to serialize this list
	 * of top-level objects
	 */
	private LinkedList<MonkeyCValue<?>> serializeQueue;
	
	public MonkeyCObjectList()
	{
		serializeQueue = new LinkedList<MonkeyCValue<?>>();
	}
	
	/**
	 * Recursively sets the text of every string value from the table by its id; an id missing from
	 * the table gives a null string.
	 */
	private void resolveStrings(MonkeyCValue<?> obj, MonkeyCStringTable stringTable)
	{
		if (obj instanceof MonkeyCString)
		{
			HashMap<Integer, String> idToStr = stringTable.getStrings();
			MonkeyCString str = ((MonkeyCString) obj);
			str.setString(idToStr.get(str.getStringId()));
		}
		else if (obj instanceof MonkeyCArray)
		{
			MonkeyCArray arr = (MonkeyCArray) obj;
			
			for (MonkeyCValue<?> child : arr.getChildNodes())
			{
				resolveStrings(child, stringTable);
			}
		}
		else if (obj instanceof MapValue)
		{
			MapValue map = (MapValue) obj;

			for (Map.Entry<MonkeyCValue<?>, MonkeyCValue<?>> entry : map.getMap().entrySet())
			{
				resolveStrings(entry.getKey(), stringTable);
				resolveStrings(entry.getValue(), stringTable);
			}
		}
	}
	
	private void fillArrayChildren(MonkeyCArray array)
	{
		// Stops early if the input runs out, so a truncated stream leaves the array with fewer
		// children than its count.
		for (int ii = 0; ii < array.getCount() && !inputQueue.isEmpty(); ii++)
		{
			MonkeyCValue<?> child = inputQueue.poll();

			// Nested containers are filled only after all of this array's direct children are
			// taken, which matches the breadth-first order toBytes writes.
			if ((child instanceof MonkeyCContainer))
			{
				enqueuePending(child);
			}
			
			array.getChildren().add(child);
		}
		
		// All children of this array are filled; now fill the containers
		// that were queued while reading them
		drainPending();
	}
	
	/**
	 * Loops until the pending queue is empty; filling a container may enqueue more, so deeper
	 * levels are handled in the same pass.
	 */
	private void drainPending()
	{
		MonkeyCValue<?> obj;
		
		do
		{
			obj = pendingQueue.poll();
			
			if (obj != null)
			{
				if (obj instanceof MonkeyCArray)
				{
					fillArrayChildren(((MonkeyCArray) obj));
				}
				else if (obj instanceof MapValue)
				{
					fillMapEntries((MapValue) obj);
				}				
			}
		} while (obj != null);
	}
	
	/**
	 * Each value polled here is top-level; its children are consumed from the same queue before
	 * the next top-level value is read.
	 */
	private void loadAll()
	{
		MonkeyCValue<?> obj;
		
		while ((obj = inputQueue.poll()) != null)
		{
			if (obj instanceof MonkeyCArray)
			{
				fillArrayChildren(((MonkeyCArray) obj));
			}
			else if (obj instanceof MapValue)
			{
				fillMapEntries((MapValue) obj);
			}

			add(obj);
		}
	}
	
	private void fillMapEntries(MapValue map)
	{
		// The map's count is the number of entries, each read as a key followed by a value
		for (int ii = 0; ii < map.getCount() && inputQueue.size() >= 2; ii++)
		{
			MonkeyCValue<?> key = inputQueue.poll();
			MonkeyCValue<?> value;
			
			if (key instanceof MonkeyCContainer)
			{
				enqueuePending(key);
			}
			
			value = inputQueue.poll();
			
			if (value instanceof MonkeyCContainer)
			{
				enqueuePending(value);
			}
			
			map.getMap().put(key, value);
		}
		
		drainPending();
	}
	
	private void enqueuePending(MonkeyCValue<?> obj)
	{
		pendingQueue.add(obj);
	}
	
	/**
	 * Returns a byte array containing the binary data for all top-level
	 * MonkeyC objects in this list, in order, suitable for deserialization
	 * via the MonkeyCObjectList(byte[] data, MonkeyCStringTable stringTable) constructor
	 * @return A byte array representation of this list of MonkeyC objects
	 * @throws Exception
	 */
	public byte[] toBytes() throws Exception
	{
		ByteBuffer buffer;
		MonkeyCValue<?> obj;
		
		serializeQueue.clear();
		
		// Sized from the values held now, however they were added or removed.
		int byteSize = 0;
		for (MonkeyCValue<?> top : this)
		{
			byteSize += top.getSerializedSize();
		}
		buffer = ByteBuffer.allocate(byteSize);
		
		// Each top-level value is followed by its own children, breadth-first (each container's
		// children join the tail), before the next top-level value, the order loadAll reads back.
		for (MonkeyCValue<?> top : this)
		{
			serializeQueue.add(top);
			while ((obj = serializeQueue.poll()) != null)
			{
				buffer.put(obj.serialize());
				
				if (obj instanceof MonkeyCContainer)
				{
					MonkeyCContainer fillable = (MonkeyCContainer) obj;
					serializeQueue.addAll(fillable.getChildren());
				}
			}
		}
		
		return buffer.array();
	}
	
	/**
	 * Reconstructs a list of MonkeyC objects from the byte array representation
	 * of MonkeyC objects generated by previously calling
	 * MonkeyCObjectList.toBytes()
	 * 
	 * @param data The contents of the byte array generated by MonkeyCObjectList.toBytes()
	 * @throws UnsupportedEncodingException if the data cannot be deserialized
	 */
	public MonkeyCObjectList(byte[] data, MonkeyCStringTable stringTable) throws UnsupportedEncodingException
	{
		int index;
		MonkeyCValue<?> obj;
		
		serializeQueue = new LinkedList<MonkeyCValue<?>>();
		inputQueue = new LinkedList<MonkeyCValue<?>>();
		pendingQueue = new LinkedList<MonkeyCValue<?>>();
		
		/* Convert to a child-only list so we can iterate it */
		for (index = 0; index < data.length;)
		{
			// Each value is parsed from the remaining bytes; its own size then advances the index
			// to the next value.
			obj = MonkeyCValue.fromBytes(Arrays.copyOfRange(data, index, data.length));
			if (obj != null)
			{
				inputQueue.add(obj);
				if (stringTable != null)
				{
					// Only top-level strings are resolved here; strings inside containers are not
					// reached by this check.
					if ((obj instanceof MonkeyCString))
					{
						resolveStrings(obj, stringTable);
					}
				}
			}
			else
			{
				// Any undecodable value aborts the whole list rather than skipping bytes.
				throw new UnsupportedEncodingException("Failed to deserialize MonkeyC objects");
			}
			
			index += obj.getSerializedSize();
		}
		
		loadAll();
	}
}
