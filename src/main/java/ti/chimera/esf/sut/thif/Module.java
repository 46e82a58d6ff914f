/*
 * Base for a module that adds its own commands to a THIF connection. Each subclass has a module id
 * and builds Command objects whose wire ids combine that id with a per-module command number.
 * doConnect gets the output stream and connection attributes when a connection opens, and
 * doDisconnect runs when it closes. processCommand receives a command's payload stream and size;
 * unless a subclass overrides it, it skips the payload and throws.
 */
package ti.chimera.esf.sut.thif;

import java.io.IOException;
import java.util.Map;

import ti.chimera.Main;
import ti.chimera.esf.ESFRoutingPlugin;
import ti.exceptions.ProgrammingErrorException;
import ti.io.BetterDataInputStream;
import ti.io.BetterDataOutputStream;

abstract public class Module {

    public abstract class Command {
        private int id;
        private String name;
        protected Command(int cmdNum, String name) {
            // Command objects are created as subclass fields, which are initialised after Module's
            // constructor has set id, so makeCommandId sees the real module id.
            this.id = makeCommandId(cmdNum);
            this.name = name;
        }

        final public int getId() { return id; }
        final public String getName() { return name; }
        public String toString() {
            return "["+getName()+":"+getId()+"]";
        }
        public void processCommand(BetterDataInputStream din, int size) throws IOException {
            // Every one of the size payload bytes is consumed before throwing, so the command is
            // fully read off the stream.
            for(int i=0; i<size; i++) din.readUByte();
            throw new ProgrammingErrorException("not expecting to receive this command");
        }
    }

    protected final THIFSUTConnection thif;
    protected final Main main;

    private final int id;
    private ESFRoutingPlugin.ESFRoutingService esf;

    protected Module(int id, THIFSUTConnection thif) {
        this.id = id;
        this.thif = thif;
        this.main = thif.getMain();
    }
    protected ESFRoutingPlugin.ESFRoutingService esf() {
        // The service is looked up from the registry on the first call and cached for later calls.
        if(esf == null) esf = (ESFRoutingPlugin.ESFRoutingService)main.getRegistry().getService("esf routing");
        return esf;
    }

    public int getId() { return id; }

    private final int makeCommandId(int cmdNum) {
        // The module id fills bits 3 to 7 and the command number bits 0 to 2, giving one byte:
        // module 1 with command 1 gives (1<<3)|1 = 9, and module 6 with command 2 gives 50. Only
        // the low five id bits and the low three command bits survive.
        return (getId() << 3) & (0xf8) | cmdNum & 0x7;
    }

    // called when establishing new connection to SUT
    //
    public abstract void doConnect(BetterDataOutputStream dout, java.util.Map attr);

    // called when closing connection to SUT
    //
    public abstract void doDisconnect();

    // called when the connection requests work, e.g. via thif.requestDoWork()
    //
    public void doWork() { }

    // module-specific attributes, or null if there are none
    //
    public Map getAttributes() { return null; }


}
