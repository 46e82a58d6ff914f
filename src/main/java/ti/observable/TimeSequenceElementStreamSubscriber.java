package ti.observable;

/**
 * StreamSubscriber is the Observer in the Observer design pattern
 */
public interface TimeSequenceElementStreamSubscriber
{
	/**
	 * This method gets invoked to notify the StreamSubscriber about 
	 * a new TimeSequenceElement from the producer.
	 *
	 * @param element the new TimeSequenceElement
	 */
	void newTimeSequenceElement(TimeSequenceElement element);
}
