package ti.chimera.registry;

/**
 * A node whose value is saved in the preferences file.  When it is linked at a path that has
 * a saved value its contract accepts, it takes the saved value instead of the one it was built
 * with.
 */
public class PersistentNode extends Node {

    public PersistentNode(Object value, NodeContract contract, String comment) {
        super(value, contract, comment);
    }
}
