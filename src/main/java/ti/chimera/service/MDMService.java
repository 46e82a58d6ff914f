package ti.chimera.service;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import ti.age.Entry;
import ti.age.EntryDecoder;
import ti.chimera.Main;
import ti.chimera.Service;
import ti.chimera.esf.event.ObservableEvent;
import ti.chimera.esf.event.Primitive;
import ti.chimera.esf.sut.SUTConnection;
import ti.observable.CleanEntry;
import ti.observable.Converter;
import ti.observable.ObservationDecoder;
import ti.observable.ObservationPartialDecodeEntry;
import ti.observable.Queue;
import ti.observable.TimeSequenceElement;
import ti.observable.TimeSequenceElementStream;
import ti.observable.TimeSequenceElementStreamSubscriber;
import ti.th.prim.Age_AgeEh_AggregateEntryInd;

/**
 * The "mdm" (model data manager) service: turns the
 * <code>Age_AgeEh_AggregateEntryInd</code> primitives that connections receive into
 * time-sequence elements.
 * <p>
 * Each observation is converted by the {@link Converter} registered for its observable id,
 * and each resulting element goes to the subscribers of its connection and stream.  The
 * observable's name and the elements as text are routed as an {@link ObservableEvent}.
 * One thread per connection decodes and delivers, so a connection's elements arrive in order.
 * </p>
 */
public class MDMService extends Service {
	private Main main;
	private RoutingService.RoutingContext rctx;
	/** Integer observable id -> Converter */
	private Hashtable converters = new Hashtable();
	/** connection name -> (stream name -> Vector of TimeSequenceElementStreamSubscriber) */
	private Hashtable subscribers = new Hashtable();
	/** SUTConnection -> ConnectionDecoder */
	private Hashtable decoders = new Hashtable();

	/**
	 * Needs the "esf routing" service to be registered already.
	 */
	public MDMService(Main main) {
		super("mdm");
		this.main = main;
		RoutingService routing = (RoutingService) main.getRegistry().getService("esf routing");
		rctx = routing.getRoutingContext(RoutingService.RCTX_MODE_EVERYTHING);
		rctx.addPrimHandler(new RoutingService.RoutingContext.PrimHandler() {
			public void handlePrim(Primitive prim) {
				received((Age_AgeEh_AggregateEntryInd) prim);
			}
		}, rctx.type(Age_AgeEh_AggregateEntryInd.class));
	}

	/**
	 * Registers the converter for the observations of one observable, in place of any
	 * earlier one.
	 */
	public void addConverter(int observableId, Converter converter) {
		converters.put(new Integer(observableId), converter);
	}

	public synchronized void addTimeSequenceElementStreamSubscriber(String connectionName,
		String streamName, TimeSequenceElementStreamSubscriber subscriber) {
		Hashtable streams = (Hashtable) subscribers.get(connectionName);
		if (streams == null) {
			streams = new Hashtable();
			subscribers.put(connectionName, streams);
		}
		Vector list = (Vector) streams.get(streamName);
		if (list == null) {
			list = new Vector();
			streams.put(streamName, list);
		}
		list.add(subscriber);
	}

	/**
	 * Removes the subscriber from every stream of the connection.
	 */
	public synchronized void removeTimeSequenceElementStreamSubscriber(String connectionName,
		TimeSequenceElementStreamSubscriber subscriber) {
		Hashtable streams = (Hashtable) subscribers.get(connectionName);
		if (streams == null) {
			return;
		}
		Iterator it = streams.values().iterator();
		while (it.hasNext()) {
			((Vector) it.next()).remove(subscriber);
		}
	}

	private synchronized Object[] getSubscribers(String connectionName, String streamName) {
		Hashtable streams = (Hashtable) subscribers.get(connectionName);
		Vector list = (streams == null) ? null : (Vector) streams.get(streamName);
		return (list == null) ? new Object[0] : list.toArray();
	}

	/**
	 * Hands the primitive to the decoding thread of the connection that received it.
	 */
	private void received(Age_AgeEh_AggregateEntryInd prim) {
		SUTConnection connection = null;
		ConnectionManager cm = (ConnectionManager) main.getRegistry().getService("esf connection mgr");
		Iterator it = cm.getConnections();
		while (connection == null && it.hasNext()) {
			SUTConnection c = (SUTConnection) it.next();
			try {
				if (c.getNodeId() == prim.getSourceNodeId()) {
					connection = c;
				}
			} catch (RuntimeException e) {
				// disconnected since the list was taken
			}
		}
		if (connection == null) {
			main.warning("mdm", "aggregate entries from node " + prim.getSourceNodeId()
				+ ", which is no connection, are dropped");
			return;
		}
		ConnectionDecoder decoder;
		synchronized (decoders) {
			decoder = (ConnectionDecoder) decoders.get(connection);
			if (decoder == null) {
				decoder = new ConnectionDecoder(connection);
				decoders.put(connection, decoder);
				decoder.start();
			}
		}
		decoder.queue.push(prim);
	}

	/**
	 * Decodes the aggregate entries of one connection and delivers what its converters make
	 * of them.
	 */
	private class ConnectionDecoder extends Thread {
		private SUTConnection connection;
		private EntryDecoder entryDecoder;
		private ObservationDecoder observationDecoder = new ObservationDecoder();
		private Queue queue = new Queue();

		ConnectionDecoder(SUTConnection connection) {
			super("mdm " + connection.getName());
			setDaemon(true);
			this.connection = connection;
			entryDecoder = new EntryDecoder(main, connection);
		}

		public void run() {
			while (true) {
				Age_AgeEh_AggregateEntryInd prim = (Age_AgeEh_AggregateEntryInd) queue.pop();
				if (prim == null) {
					return;
				}
				try {
					entryDecoder.addAggregateEntryInd(prim);
				} catch (RuntimeException e) {
					// the entries decoded before the fault are still queued
					main.error("mdm", connection.getName() + ": " + e);
				}
				while (entryDecoder.entryCount() > 0) {
					Entry entry = entryDecoder.get();
					try {
						CleanEntry clean = observationDecoder.createCleanEntry(entry);
						if (clean == null) {
							main.warning("mdm", connection.getName() + ": "
								+ ObservationDecoder.UNHANDLEABLE_ENTRY_TYPE_N + entry.getTag());
						} else if (clean instanceof ObservationPartialDecodeEntry) {
							convert(prim, (ObservationPartialDecodeEntry) clean);
						}
					} catch (RuntimeException e) {
						main.error("mdm", connection.getName() + ": entry with tag "
							+ entry.getTag() + ": " + e);
					}
				}
			}
		}

		private void convert(Age_AgeEh_AggregateEntryInd prim, ObservationPartialDecodeEntry obs) {
			Converter converter = (Converter) converters.get(new Integer(obs.getId()));
			if (converter == null) {
				main.debug(1, "mdm: no converter for observable " + obs.getId());
				return;
			}
			TimeSequenceElement[] elements = converter.convert(obs);
			TimeSequenceElementStream[] streams = converter.getTimeSequenceElementStreams();
			String content = "";
			for (int i = 0; elements != null && i < elements.length; i++) {
				if (elements[i] == null) {
					continue;
				}
				Object[] list = getSubscribers(connection.getName(), streams[i].getName());
				for (int j = 0; j < list.length; j++) {
					((TimeSequenceElementStreamSubscriber) list[j]).newTimeSequenceElement(elements[i]);
				}
				if (content.length() > 0) {
					content += "; ";
				}
				content += streams[i].getName() + " = " + elements[i];
			}
			rctx.sendEvent(new ObservableEvent(prim.getSourceNodeId(), prim.getTimeStamp(),
				prim.getSequenceNumber(), converter.getObservableName(), content));
		}
	}
}
