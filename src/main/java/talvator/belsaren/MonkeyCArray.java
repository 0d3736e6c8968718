package talvator.belsaren;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MonkeyCArray extends TypedValue2<List<TypedValue2<?>>> implements MonkeyCContainer {
    private List<TypedValue2<?>> children;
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
    	// Five header bytes, one type byte and a four-byte count, plus the full size of every
    	// child.
    	int sum = 5;
    
    	for (TypedValue2<?> child : children)
    	{
    		sum += child.getSerializedSize();
    	}
    	
    	return sum;
    }
    
    @Override
    public byte[] serialize()
    {
    	// Writes only the header; children are written separately by MonkeyCObjectList.toBytes.
    	ByteBuffer buf;
    	
    	buf = ByteBuffer.allocate(5);
    	buf.put((byte) 5);
    	buf.putInt(children.size());
    	
    	return buf.array();
    }   
   
    @Override
    public List<TypedValue2<?>> getChildren()
    {
    	return children;
    }
    
    public List<TypedValue2<?>> getChildNodes()
    {
    	return children;
    }

    public <T> MonkeyCArray(List<T> objects, boolean includeCount)
    {
        super((byte) 5);
        
        children = new ArrayList<TypedValue2<?>>();
        
        for (Object thing : objects)
        {
        	children.add(TypedValue2.fromObject(thing, includeCount));
        }
    }
    
    public MonkeyCArray(byte[] byz)
    		throws UnsupportedEncodingException
    {
    	super(byz[0]);
    	
    	children = new ArrayList<TypedValue2<?>>();

    	// Reads the four-byte big-endian count after the type byte; children are added later by
    	// the list parser.
    	count = ByteBuffer.wrap(byz, 1, 4).getInt();
    }
	@Override
	public List<TypedValue2<?>> getValue() {
	
		return children;
	}
}
