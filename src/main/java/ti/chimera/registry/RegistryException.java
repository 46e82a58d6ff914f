package ti.chimera.registry;

/**
 * Thrown by the {@link ti.chimera.Registry} for a path that does not exist, or that is
 * already taken.
 */
public class RegistryException extends Exception {

    public RegistryException(String msg) {
        super(msg);
    }
}
