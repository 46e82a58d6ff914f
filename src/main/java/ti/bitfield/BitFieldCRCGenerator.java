package ti.bitfield;

/**
 * Cyclic Redundancy Check (CRC) generator for bitfield objects.
 *
 * Assumptions:
 * 1. Right to left bitfield storage:
 * For example, an 18 bit field:
 *
 * insert( (byte)18, 254);
 * - starts at the 17 bit position at most-significant bit (MSB) (numbering 0-17 right to left)
 * - moving right to left, ends up at bit 0 at the least-significant bit (LSB)
 *
 * 2. Trailing pad bits in the last byte are always 0:
 * For example, an n bit field:
 *
 * insert( (byte)(18), 125);
 * - if length of the field is not an even multiple of 8, low order bits of final byte are pad bits
 * - pad bits are always 0, regardless of where they are in the last significant byte
 * - in the above example, will have 6 pad bits
 *
 * The generator is strictly defined to handle POLYNOMIALS of 1 to 63 bits inclusive (nothing smaller
 * or larger).
 *
 * @see BitField
 */

public class BitFieldCRCGenerator
{
    private long poly;
    private int width;
    private long mask;
    private long register;
    private long xor;

    /**
     * Creates a CRC generator.
     *
     * Note that much checking of polynomial constants is not done for
     * computational efficiency - the constants should be inserted correctly!!
     *
     * @param poly The polynomial to use for the CRC. This must
     * be specified as a full value including the leading 1 bit.
     * @param register The initial value for the CRC register, e.g. 0xffffffff
     * for a 32 bit CRC.
     * @param xor The final value mask for the CRC, e.g. 0xffffffff for a 32 bit
     * CRC.
     */

    public BitFieldCRCGenerator(long poly,long register,long xor)
    {
	this.register = register;
	this.xor = xor;

	// parse the polynomial

	// look for a bit we can use for mask value (NOTE that technically the polynomial
	// needs 1 bit higher but that bit is always 1 so we know we don't need to use it)

	mask = 0x1L << 63;	// start with MSB
	// Finds the highest set bit of poly. Its index becomes width, and poly is stored without it.
	// For example, 0x107 gives width 8 and poly 0x07.
	for(int i=63;i>=0;i--)
	{
	    if((poly & mask) != 0)
	    {
		this.poly = poly - (1L<<i); // that is the shift value
		width = i;
		break;
	    }
	    mask >>>= 1;
	    // Accumulates ones from bit 63 down to the found bit. Inverting then leaves the low width
	    // bits, so 0x107 gives mask 0xFF.
	    mask += (0x1L << 63);
	}
	mask ^= 0xffffffffffffffffL;	// invert the bit mask
    }

    /**
     * Compute the CRC on a BitField.
     *
     * @param bitfield The BitField on which to perform the computation.
     * @return A computed BitField-capable CRC.
     */

    public long computeCRC(BitField bitfield)
    {
	long crc = register;
	int pos = bitfield.getPos();
	int len = bitfield.getLength();

	// The cursor is reset to 0 for the computation and the caller's read position put back after.
	bitfield.seekTo(0);
	for(int i=0; i<len; i++)
	{
	    long b = (bitfield.get()) & 0x00000001;
  	    // Bit-serial step: if the incoming bit differs from the register's top bit, the polynomial
  	    // is applied after the shift.
  	    if(((crc ^ (b << (width - 1))) & (1L << (width - 1))) != 0)
	    {
		crc = (crc << 1) ^ poly;
	    }
	    else
	    {
		crc <<= 1;
	    }
	    crc &= mask;
	}
	bitfield.seekTo(pos);

	// The final xor is applied, then the result is truncated to width bits.
	return((crc ^ xor) & mask);
    }
}
