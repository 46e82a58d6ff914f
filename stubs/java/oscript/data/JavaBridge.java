/* Stand-in for oscript.data.JavaBridge (ObjectScript): wraps Java objects as script values and keeps the function transformers. */
package oscript.data;

import java.util.Vector;

public final class JavaBridge
{
	private static final Vector transformers = new Vector();

	private JavaBridge()
	{
	}

	/**
	 * Turns a script function into an instance of the target class.
	 */
	public abstract static class FunctionTransformer
	{
		private final Class targetClass;

		public FunctionTransformer(Class targetClass)
		{
			this.targetClass = targetClass;
		}

		public abstract Object transform(Value fxn);
	}

	public static void registerFunctionTransformer(FunctionTransformer ft)
	{
		transformers.addElement(ft);
	}

	public static Value convertToScriptObject(Object obj)
	{
		return new Value(obj);
	}
}
