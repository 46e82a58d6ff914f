package ti.observable;

import java.util.LinkedList;

/**
 * An unbounded first-in first-out queue, whose {@link #pop} waits while the
 * queue is empty.
 */
public class Queue {

	private LinkedList list = new LinkedList();

	public synchronized void push(Object o) {
		list.addLast(o);
		notify();
	}

	public synchronized Object pop() {
		while (list.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return list.removeFirst();
	}

}
