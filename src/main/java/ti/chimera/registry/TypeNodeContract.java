package ti.chimera.registry;

/**
 * Accepts the instances of a class, and <code>null</code>.
 */
public class TypeNodeContract implements NodeContract {

    private Class type;
    private boolean nullAllowed;

    /**
     * @param type the class whose instances (or <code>null</code>) are accepted
     */
    public TypeNodeContract(Class type) {
        this(type, true);
    }

    TypeNodeContract(Class type, boolean nullAllowed) {
        this.type = type;
        this.nullAllowed = nullAllowed;
    }

    public boolean accepts(Object value) {
        if (value == null)
            return nullAllowed;
        return type.isInstance(value);
    }

    public String toString() {
        return type.getName();
    }
}
