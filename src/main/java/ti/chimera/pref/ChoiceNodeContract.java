package ti.chimera.pref;

import ti.chimera.registry.NodeContract;

/**
 * Accepts only the values of a fixed list; the preferences editor offers them by name.
 */
public class ChoiceNodeContract implements NodeContract {

    private Object[] values;
    private Object[] names;

    /**
     * Each value is named by its <code>String.valueOf</code>.
     */
    public ChoiceNodeContract(Object[] values) {
        this(values, null);
    }

    /**
     * @param values the values accepted
     * @param names the name shown for the value at the same index
     */
    public ChoiceNodeContract(Object[] values, Object[] names) {
        this.values = values;
        this.names = names;
    }

    public boolean accepts(Object value) {
        return indexOf(value) >= 0;
    }

    /**
     * Returns the index of <code>value</code> in the list, or -1.
     */
    public int indexOf(Object value) {
        for (int i = 0; i < values.length; i++)
            if (values[i] == null ? value == null : values[i].equals(value))
                return i;
        return -1;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Returns the names of the values, in the order of the values.
     */
    public String[] getNames() {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = String.valueOf(names != null ? names[i] : values[i]);
        return result;
    }

    public String toString() {
        return "one of " + java.util.Arrays.asList(getNames());
    }
}
