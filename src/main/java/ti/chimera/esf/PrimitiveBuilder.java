package ti.chimera.esf;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import ti.chimera.Main;
import ti.chimera.esf.PrimitiveSupport.PrimitiveStream;
import ti.chimera.esf.event.Primitive;
import ti.chimera.service.Prompt;
import ti.chimera.service.RoutingService;
import ti.chimera.service.SwingWorker;
import ti.exceptions.ProgrammingErrorException;
import ti.th.prim.UNKNOWN_PRIMITIVE;
import ti.th.prim.puf.PrimHdr;

/**
 * PrimitiveBuilder is a factory class which manufactures {@link Primitive}s
 * from byte streams using a hashtable of registered {@link Primitive}
 * implementations.
 * <p>
 * The {@link PrimitiveBuilder} class encapsulates a
 * hashtable which maps 64-bit <code>PRIM_ID</code>s to a {@link Constructor}
 * objects.  The constructor takes a single parameter, being a {@link PrimitiveStream}
 * which is used to decode the primitive stream and set string variables accordingly.
 * <p>
 * After putting a primitive in the table, casting is then done from the returned
 * {@link Primitive} class to the actual primitive when needed.
 */
public class PrimitiveBuilder
{		  
	private PaddingRule paddingRule = null;
	private boolean bigEndian = true;

	/**
	 * HashTable; primitiveId (as a Long) is key; returned constructor
	 * takes one param; a PrimitiveStream object.
	 */
	private static Hashtable primitiveTable = null;
	private Main main;

	// {TODO: Put this in some sort of property file }
	public PrimitiveBuilder(final Main main, PaddingRule paddingRule, boolean bigEndian, final String[] primNames)
	{
		this.paddingRule = paddingRule;
		this.bigEndian = bigEndian;
		this.main = main;

		/* Populate hashtable */
		if (primitiveTable == null)
		{
			primitiveTable = new Hashtable();
			
			// Runs on the swing worker service. A class that fails is logged and skipped; any
			// other failure becomes a ProgrammingErrorException.
			try {

				((SwingWorker)main.getRegistry().getService("swing worker")).run(new Runnable() { public void run() {

					final Class[] constructorArgs = new Class[1];
					constructorArgs[0] = PrimitiveStream.class;
							
					for ( int i=0; i < primNames.length; i++)
					{
						try
						{
							/* get the class */
							Class primClass = Class.forName("ti.th.prim." + primNames[i]);
	
							/* get the prim_id */
							long primId = primClass.getDeclaredField("PRIM_ID").getLong(null);
							final Long key = new Long(primId);
	
							/* establish the constructor */
							Constructor primConstructor = primClass.getDeclaredConstructor(constructorArgs);
	
							primitiveTable.put(key, primConstructor);
						}
						catch (ClassNotFoundException e)
						{ 
							main.error("SUTConnection", "could not load " + primNames[i] + " primitive: " + e.getMessage());
						}
						catch (Throwable e)
						{
							String str = "invalid primitive: " + primNames[i] + ": " + e.getMessage();
							Prompt p = (Prompt)main.getRegistry().getService("prompt");
							if (p != null) { p.showErrorMessage(str); }
							main.error("SUTConnection", str);
						}
					}
				}}, "building primitive table");
			} catch (Throwable t) 
			{
				throw new ProgrammingErrorException(t);	
			}
		} // if hashtable exists { populate }
	}

	/**
	 * Returns null for null input. An unknown id or a failing constructor gives an
	 * UNKNOWN_PRIMITIVE over the same bytes.
	 */
	public Primitive manufacturePrimitive(byte[] flat)
	{
		Primitive prim = null;
		if (flat != null)
		{
			/* Lookup primitive class in hashtable, returning an instance
			of the class.  If there is no class available for this primitive
			type, then an UNKNOWN_PRIMITIVE wrapping the stream will be returned */

			// Get the stream.
			PrimitiveStream primStream = null;
			if (bigEndian)
				primStream = new BigEndianPrimitiveStream(paddingRule, flat);
			else
				primStream = new LittleEndianPrimitiveStream(paddingRule, flat);


			Object[] args = new Object[1];
			args[0] = primStream;

			long primId = PrimHdr.getPrimIdFromFlat(flat);

			Constructor constructor = (Constructor)primitiveTable.get(new Long(primId));
			if (constructor != null)
			{
				try
				{
					try
					{
						prim = (Primitive) constructor.newInstance(args);
					}
					catch(InvocationTargetException e)
					{
						// Unwraps the constructor's own exception so that the log message and the
						// decode-exception check below see it.
						throw e.getTargetException();
					}
				}
				catch (Throwable e)
				{
					// if a primitive could not be accessed, remove its ID from the table
					// so that it's not retried
					main.warning("SUTConnection", "bad primitive constructor: " + e.getMessage());
					// A frame that fails to decode keeps the id; only for other failures do later
					// frames with this id go straight to UNKNOWN_PRIMITIVE.
					if (!(e instanceof PrimitiveSupport.PrimitiveDecodeException))
					{
						primitiveTable.remove(new Long(primId));
						e.printStackTrace();
					}
					prim = null;
				}
			}
			if (prim == null)
			{
				// Rewound because the failed constructor may already have read from the stream.
				primStream.setPos(0);
				prim = new UNKNOWN_PRIMITIVE(primStream);
				int ehId = PrimHdr.getIfNumFromFlat(flat);
				main.warning("SUTConnection", "Unknown primitive type: "+
				" primId = 0x" + Long.toHexString(primId) + " of interface(s): "+
				((RoutingService)main.getRegistry().getService("esf routing")).ehIdToName(ehId) +
				"(0x"+ Integer.toHexString(ehId) +")");
			}
		}

		return prim;
	}

	public byte[] flattenPrimitive(Primitive prim)
	{
		// put in the header data
		// run the serialize method
		PrimitiveStream primStream = null;
		if (bigEndian)
		{
			primStream = new BigEndianPrimitiveStream(paddingRule);			
		}
		else
		{
			primStream = new LittleEndianPrimitiveStream(paddingRule);
		}

		// write the prim to the stream
		primStream = prim.serialize(primStream);
		final byte[] raw = primStream.getData();

		// the header length excludes the first 8 bytes
		PrimHdr.putLengthToFlat(raw, 0, raw.length -8);

		return raw;
	}

	/**
	 * Accessor for the padding rule to know what padding rule
	 * to use for every flattening and inflating of primitives
	 */
	public PaddingRule getPaddingRule()
	{
		return paddingRule;
	}


}
