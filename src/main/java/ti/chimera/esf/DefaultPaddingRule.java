/*
 * Both padding queries return zero whatever the offset or type, so values sit end to end.
 */
package ti.chimera.esf;

/**
 * Packed layout: no padding anywhere.
 */
public class DefaultPaddingRule extends PaddingRule
{
	public int prePadding(int currentLength, PrimitiveSupport.TypeDescriptor td)
	{
		return 0;
	}

	public int postPadding(int currentLength, PrimitiveSupport.TypeDescriptor td)
	{
		return 0;
	}
}
