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
		if (td instanceof PrimitiveSupport.StructTypeDescriptor ||
		    td instanceof PrimitiveSupport.UnionTypeDescriptor)
			return pad(currentLength, align(td));
		return 0;
	}

	private static int pad(int currentLength, int align)
	{
		return (align - currentLength % align) % align;
	}

	private int align(PrimitiveSupport.TypeDescriptor td)
	{
		final int[] align = new int[1];
		td.accept(new PrimitiveSupport.TypeDescriptorVisitor() {
			public void visit(PrimitiveSupport.BasicTypeDescriptor td)
			{
				align[0] = td.getSize();
			}

			public void visit(PrimitiveSupport.ArrayTypeDescriptor td)
			{
				align[0] = align(td.getType());
			}

			public void visit(PrimitiveSupport.StructTypeDescriptor td)
			{
				align[0] = minStructAlign;
				for (int i = 0; i < td.getMemberCount(); i++)
					align[0] = Math.max(align[0], align(td.getMember(i)));
			}

			public void visit(PrimitiveSupport.UnionTypeDescriptor td)
			{
				align[0] = minStructAlign;
				for (int i = 0; i < td.getMemberCount(); i++)
					align[0] = Math.max(align[0], align(td.getMember(i)));
			}
		});
		return align[0];
	}
}
