/* Stand-in for oscript.data.Value (ObjectScript): a script value, here a wrapped Java object. */
package oscript.data;

public class Value
{
	private final Object object;

	public Value(Object object)
	{
		this.object = object;
	}

	/**
	 * A plain value is no function; script functions override this.
	 */
	public Value callAsFunction(Value[] args)
	{
		throw new RuntimeException("not a function: " + this);
	}

	public boolean castToBoolean()
	{
		if (object instanceof Boolean)
			return ((Boolean) object).booleanValue();
		throw new ClassCastException("not a boolean: " + this);
	}

	public String toString()
	{
		return String.valueOf(object);
	}
}
