/*
 * Computes the byte length of a type tree, letting subclasses decide the padding before and after
 * each basic, array, struct or union element. A visitor walks the descriptor depth-first and adds
 * padding and sizes to one running offset, so every padding call sees the offset reached so far.
 */
package ti.chimera.esf;

public abstract class PaddingRule
{
	public abstract int prePadding(int currentLength, PrimitiveSupport.TypeDescriptor td);
	public abstract int postPadding(int currentLength, PrimitiveSupport.TypeDescriptor td);
	
	public int computePaddedLength(PrimitiveSupport.TypeDescriptor td)
	{
		// A one-element array lets the anonymous visitor update the running length, since a
		// captured local must be final.
		final int[] length = new int[1];
		td.accept(new PrimitiveSupport.TypeDescriptorVisitor() { 
			public void visit(PrimitiveSupport.BasicTypeDescriptor td)
			{
				length[0] += prePadding(length[0], td);
				length[0] += td.getSize();
				length[0] += postPadding(length[0], td);
			}
			
			public void visit(PrimitiveSupport.ArrayTypeDescriptor td)
			{
				length[0] += prePadding(length[0], td);
				// Each element is visited separately, so per-element padding repeats; three 2-byte
				// elements with no padding add 6.
				for (int i = 0; i < td.getLength(); i++)
					td.getType().accept(this);
				length[0] += postPadding(length[0], td);					
			}

			public void visit(PrimitiveSupport.StructTypeDescriptor td)
			{
				length[0] += prePadding(length[0], td);
				for (int i = 0; i < td.getMemberCount(); i++)
					td.getMember(i).accept(this);
				length[0] += postPadding(length[0], td);
			}
			
			public void visit(PrimitiveSupport.UnionTypeDescriptor td)
			{
				length[0] += prePadding(length[0], td);
				// Every member starts at the union's offset, and the largest one gives its length.
				int start = length[0], end = start;
				for (int i = 0; i < td.getMemberCount(); i++)
				{
					length[0] = start;
					td.getMember(i).accept(this);
					end = Math.max(end, length[0]);
				}
				length[0] = end;
				length[0] += postPadding(length[0], td);
			}
		});
		
		return length[0];
	}
}
