/* Stand-in for oscript.util.SymbolMap (ObjectScript): a map from int keys to objects. */
package oscript.util;

import java.util.Hashtable;

public class SymbolMap
{
	private final Hashtable map = new Hashtable();

	/**
	 * Returns the value for the key, or null if there is none.
	 */
	public Object get(int key)
	{
		return map.get(new Integer(key));
	}

	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public Object put(int key, Object value)
	{
		return map.put(new Integer(key), value);
	}
}
