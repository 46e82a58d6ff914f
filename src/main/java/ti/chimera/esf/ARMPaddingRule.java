package ti.chimera.esf;

/**
 * Natural alignment as on SPARC, except that every struct and union is word aligned and padded to
 * a whole number of words.
 */
public class ARMPaddingRule extends SPARCPaddingRule
{
	public ARMPaddingRule()
	{
		super(4);
	}
}
