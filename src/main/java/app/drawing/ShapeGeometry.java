package app.drawing;

/**
 * The allocate array holds the default property sets made when the class loads.
 */
abstract public class ShapeGeometry
{
// default property set: property 324 and a 40-byte block of ten ints for property 325
static PropertySet[] allocate = new PropertySet[] { new PropertySet().putInt((short) 324, 1).putByteBufferDirect((short) 325, java.nio.ByteBuffer.allocate(40).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(0).putInt(21600).putInt(21600).putInt(21600).putInt(21600).putInt(0).putInt(0).putInt(0)) };

	/**
	 * The odd flag is passed through to each subclass, which decides how it affects the hit test.
	 */
	abstract public boolean hit(int x,int y,boolean odd);
	abstract public void set(int outer, int inner, int stroke, int fill);
}
