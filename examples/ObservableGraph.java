import ti.chimera.Main;
import ti.chimera.esf.PrimitiveStream;
import ti.chimera.service.MDMService;
import ti.observable.Converter;
import ti.observable.Graph;
import ti.observable.Log;
import ti.observable.ObservationPartialDecodeEntry;
import ti.observable.TimeSequenceElement;
import ti.observable.TimeSequenceElementReal;
import ti.observable.TimeSequenceElementStream;
import ti.th.obs.Observation;

/**
 * Starts the program, registers a converter for observable 1 (two signed 32-bit values, x and
 * y), and opens a Graph and a Log of them on a connection.
 * <p>
 * Arguments: the connection name (default "target") and the log file (default
 * "observable-log.csv").  The log file is complete once the program has exited.
 * </p>
 */
public class ObservableGraph {

	static class XYConverter extends Converter {
		XYConverter() {
			super("x/y", "sensor", new TimeSequenceElementStream[] {
				new TimeSequenceElementStream("x", TimeSequenceElementReal.class, ""),
				new TimeSequenceElementStream("y", TimeSequenceElementReal.class, "") });
		}

		public TimeSequenceElement[] convert(Observation obs) {
			PrimitiveStream values = ((ObservationPartialDecodeEntry) obs).getUndecoded();
			return new TimeSequenceElement[] {
				new TimeSequenceElementReal(values.getS4()),
				new TimeSequenceElementReal(values.getS4()) };
		}
	}

	static class Program extends Main {
		void open() {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					openWindow(new String[0]);
				}
			});
		}
	}

	public static void main(String[] args) {
		String connection = args.length > 0 ? args[0] : "target";
		String logFile = args.length > 1 ? args[1] : "observable-log.csv";
		Program main = new Program();
		main.open();
		XYConverter converter = new XYConverter();
		((MDMService) main.getRegistry().getService("mdm")).addConverter(1, converter);
		new Graph(connection, new String[] {"x", "y"}, "sensor", main.getRegistry());
		final Log log = new Log(connection, converter.getTimeSequenceElementStreams(), logFile,
			main.getRegistry());
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				log.stop();
				try {
					// the log's thread closes the file once it has written what it holds
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		});
	}
}
