package ti.chimera.registry;

/**
 * The values a node accepts.
 */
public interface NodeContract {

    /** A non-null <code>Boolean</code>. */
    public static final NodeContract BOOLEAN_CONTRACT = new TypeNodeContract(Boolean.class, false);

    /** A non-null <code>Number</code>; the value keeps its own number class. */
    public static final NodeContract NUMBER_CONTRACT = new TypeNodeContract(Number.class, false);

    /** A non-null <code>String</code>. */
    public static final NodeContract STRING_CONTRACT = new TypeNodeContract(String.class, false);

    /**
     * Returns true if <code>value</code> is a value this contract allows.
     */
    public boolean accepts(Object value);
}
