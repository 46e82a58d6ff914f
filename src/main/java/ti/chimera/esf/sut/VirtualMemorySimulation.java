package ti.chimera.esf.sut;

/**
 * Lets memory accesses from the target be answered by handler objects.
 */
public interface VirtualMemorySimulation
{
    /**
     * In MemModule, a handleRead returning null passes the read on to the next handler. A
     * handleWrite returning false passes the write on in the same way.
     */
    public interface VirtualMemoryHandler
    {
        /**
         * @param baseaddr
         * @param unit
         *            in bits, {32, 16, 8}
         * @return a longs array of size numUnits.
         */
        public long[] handleRead(
            long baseaddr,
            int unit,
            int numUnits);

        /**
         * @param baseaddr
         * @param unit
         *            in bits, {32, 16, 8}
         * @return true to not allow further VMHs in the VMH list to handle the
         *         write.
         */
        public boolean handleWrite(
            long baseaddr,
            int unit,
            int numUnits,
            long[] buf);
    }

    /**
     * A VirtualMemoryHandler added later in the chain will receive
     * handleRead(baseaddr, unit, numUnits) call before one added earlier.
     */
    public void addVirtualMemoryHandler(VirtualMemoryHandler vmh);

    /**
     * Removing a handler that was never added has no effect.
     */
    public void removeVirtualMemoryHandler(VirtualMemoryHandler vmh);
}
