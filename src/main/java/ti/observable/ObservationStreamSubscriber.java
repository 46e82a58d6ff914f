package ti.observable;

import ti.th.obs.Observation;

/**
 * StreamSubscriber is the Observer in the Observer design pattern.
 */
public interface ObservationStreamSubscriber
{
	/**
	 * Notify the StreamSubscriber about a new Observation
	 * from the producer.
	 *
	 * @param thisObservation The new Observation object.
	 */
	void newObservation(Observation thisObservation);
}
