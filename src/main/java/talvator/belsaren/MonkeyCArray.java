/*
 * Holds an array value as a list of child values, built either by converting each Java object in a
 * list or from a byte header giving only the tag and child count. Its own serialized form is a
 * five-byte header, and the object list writes and reads the children separately.
 */
package talvator.belsaren;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MonkeyCArray extends MonkeyCValue<List<MonkeyCValue<?>>> implements MonkeyCContainer {
    private List<MonkeyCValue<?>> children;
    private int count;
    
    public <T> MonkeyCArray(List<T> children) {
        this(children, true);
    }
    
    @Override
    public int getCount()
    {
    	return count;
    }
    
    @Override
    public int getSerializedSize()
    {
    	// Counts one tag byte and a four-byte count, then adds each child's size, so two five-byte
    	// children give 15.
    	int sum = 5;
    
    	for (MonkeyCValue<?> child : children)
    	{
    		sum += child.getSerializedSize();
    	}
    	
    	return sum;
    }
    
    @Override
    public byte[] serialize()
    {
    	ByteBuffer buf;
    	
    	buf = ByteBuffer.allocate(5);
    	buf.put((byte) 5);
    	buf.putInt(children.size());
    	
    	return buf.array();
    }   
   
    @Override
    public List<MonkeyCValue<?>> getChildren()
    {
    	return children;
    }
    
    public List<MonkeyCValue<?>> getChildNodes()
    {
    	return children;
    }

    public <T> MonkeyCArray(List<T> objects, boolean includeCount)
    {
        super((byte) 5);
        
        children = new ArrayList<MonkeyCValue<?>>();
        
        for (Object thing : objects)
        {
        	children.add(MonkeyCValue.fromObject(thing, includeCount));
        }
    }
    
    public MonkeyCArray(byte[] bytes)
    		throws UnsupportedEncodingException
    {
    	super(bytes[0]);
    	
    	children = new ArrayList<MonkeyCValue<?>>();

    	// Reads the big-endian count after the tag byte, and children stay empty until the object
    	// list fills them.
    	count = ByteBuffer.wrap(bytes, 1, 4).getInt();
    }
	@Override
	public List<MonkeyCValue<?>> getValue() {
	
		return children;
	}
}
