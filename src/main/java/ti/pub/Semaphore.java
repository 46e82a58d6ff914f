package ti.pub;

/**
 * A counting semaphore.  Once disposed, every waiter is released and no later
 * {@link #down} blocks.
 */
public class Semaphore {

	private int permits;
	private boolean disposed = false;

	public Semaphore(int permits) {
		this.permits = permits;
	}

	/** Take a permit, waiting until one is there or the semaphore is disposed. */
	public synchronized void down() {
		while (permits <= 0 && !disposed) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (!disposed)
			permits--;
	}

	/** Give back a permit, waking one waiter. */
	public synchronized void up() {
		permits++;
		notify();
	}

	/** Release every waiter; later calls to {@link #down} return at once. */
	public synchronized void dispose() {
		disposed = true;
		notifyAll();
	}

}
