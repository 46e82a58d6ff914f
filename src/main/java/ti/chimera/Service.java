package ti.chimera;

/**
 * A service that the program registers with the {@link Registry} under its name, and that
 * other parts look up with {@link Registry#getService(String)}.
 */
public abstract class Service {

    private String name;

    /**
     * @param name the name the service is registered and looked up under
     */
    protected Service(String name) {
        this.name = name;
    }

    /**
     * Returns the name the service is registered under.
     */
    public String getName() {
        return name;
    }
}
