package ti.chimera.esf;

/**
 * Natural alignment: each value starts at a multiple of its size, an array aligns as its element,
 * and a struct or union aligns as its widest member and ends padded to that alignment.
 */
public class SPARCPaddingRule extends PaddingRule
{
	/**
	 * The least alignment of a struct or union.
	 */
	private final int minStructAlign;

	public SPARCPaddingRule()
	{
		this(1);
	}

	protected SPARCPaddingRule(int minStructAlign)
	{
		this.minStructAlign = minStructAlign;
	}

	public int prePadding(int currentLength, PrimitiveSupport.TypeDescriptor td)
	{
		return pad(currentLength, align(td));
	}

	public int postPadding(int currentLength, PrimitiveSupport.TypeDescriptor td)
	{
		if (td instanceof PrimitiveSupport.CompoundTypeDescriptor)
			return pad(currentLength, align(td));
		return 0;
	}

	private static int pad(int currentLength, int align)
	{
		return (align - currentLength % align) % align;
	}

	private int align(PrimitiveSupport.TypeDescriptor td)
	{
		if (td instanceof PrimitiveSupport.BasicTypeDescriptor)
			return ((PrimitiveSupport.BasicTypeDescriptor) td).getSize();
		if (td instanceof PrimitiveSupport.ArrayTypeDescriptor)
			return align(((PrimitiveSupport.ArrayTypeDescriptor) td).getType());
		PrimitiveSupport.CompoundTypeDescriptor ctd = (PrimitiveSupport.CompoundTypeDescriptor) td;
		int align = minStructAlign;
		for (int i = 0; i < ctd.getMemberCount(); i++)
			align = Math.max(align, align(ctd.getMember(i)));
		return align;
	}
}
