package ti.chimera.esf;

import ti.chimera.esf.event.Primitive;

/**
 *  Implements a Queue for simulated component primitives.
 *  The queue is implemented using a doubly linked list where one end of the
 *  list is the head and the other end is the tail of the list.
 */
public class PrimitiveQueue {

	/* *****************************************************************  */
	/* ************************* private fields  ********************** */
	/* *****************************************************************  */

	PrimitiveQueueNode head;
	/**
	 * New primitives enter at head and leave from tail, so the queue is first-in first-out. Head
	 * and tail are both null when the queue is empty and both non-null otherwise.
	 */
	PrimitiveQueueNode tail;

	/* *****************************************************************  */
	/* **************************      private class    **************** */
	/* *****************************************************************  */

	private class PrimitiveQueueNode
	{
		private Primitive prim;
		private PrimitiveQueueNode next;
		private PrimitiveQueueNode prev;

		PrimitiveQueueNode(Primitive primitive, PrimitiveQueueNode next)
		{
			prim = primitive;
			this.next = next;
			prev = null;
		}

		Primitive getPrimitive()
		{
			return prim;
		}

		PrimitiveQueueNode getNext()
		{
			return next;
		}

		void setNext(PrimitiveQueueNode next)
		{
			this.next = next;
		}

		PrimitiveQueueNode getPrev()
		{
			return prev;
		}

		void setPrev(PrimitiveQueueNode prev)
		{
			this.prev = prev;
		}
	}

	/* *****************************************************************  */
	/* *************************     constructor    ******************** */
	/* *****************************************************************  */

	/**
	 *  Constructs an empty Primitive Queue. The head and tail references both
	 *  point to null
	 */
	public PrimitiveQueue()
	{
		head = null;
		tail = null;
	}

	/* *****************************************************************  */
	/* **************************  public methods    ******************** */
	/* *****************************************************************  */

	/**
	 *  Adds the specified primitive to the head of the queue
	 *  @param prim The primitive to be queued.
	 */
	public synchronized void enqueue(Primitive prim)
	{
		// The new node links forward to the old head. The old head's prev is set below, which lets
		// dequeue step back from the tail.
		PrimitiveQueueNode tmp = new PrimitiveQueueNode(prim, head);
		if (head == null)
		{
			tail = tmp;
		}
		else
		{
			head.setPrev(tmp);
		}
		head = tmp;
	}

	/**
	* Removes the primitive at the end of the queue
	*/
	public synchronized Primitive dequeue()
	{
		// An empty queue returns null instead of throwing. A queued null primitive therefore looks
		// the same as an empty queue.
		if (tail == null)
			return null;
        else
		{
			PrimitiveQueueNode tmp = tail;
			tail = tail.getPrev();
			// Removing the last node must also clear head, or the next enqueue would link onto a
			// node that is no longer in the queue.
			if (tail != null)
				tail.setNext(null);
			else
				head = null;
			return tmp.getPrimitive();
		}
	}

	/**
	* Returns the String representation of this Primitive Queue
	*/
	public String toString()
	{
		// Size is counted by walking the whole list, so each call takes time proportional to the
		// queue length.
		PrimitiveQueueNode tmp = head;
		int size = 0;
		while(tmp != null)
		{
			size++;
			tmp = tmp.getNext();
		}
		return "ti.th.PrimitiveQueue[" + size + "]";
	}
}
