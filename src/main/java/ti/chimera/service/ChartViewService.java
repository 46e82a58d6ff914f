package ti.chimera.service;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import ti.chart.AbstractChart;
import ti.chimera.Main;
import ti.chimera.Service;

/**
 * The "chart view" service: shows a chart in a window of its own.
 */
public class ChartViewService extends Service {
	private Main main;

	public ChartViewService(Main main) {
		super("chart view");
		this.main = main;
	}

	/**
	 * Opens a window with <code>chart.getChart()</code>, and a "Chart" menu with the
	 * chart's actions and "Save Data...". Closing the window runs <code>onClose</code>
	 * and cleans the chart up. Callable from any thread.
	 */
	public void displayChart(final AbstractChart chart, final Runnable onClose) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("Chart");
				JMenu menu = new JMenu("Chart");
				Action[] actions = chart.getActionList();
				for (int i = 0; actions != null && i < actions.length; i++) {
					menu.add(actions[i]);
				}
				menu.add(new AbstractAction("Save Data...") {
					public void actionPerformed(ActionEvent e) {
						JFileChooser chooser = new JFileChooser();
						if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
							return;
						}
						try {
							chart.savePlotData(main, new OutputStreamWriter(
								new FileOutputStream(chooser.getSelectedFile())));
						} catch (IOException ex) {
							main.error("chart view", ex.toString());
						}
					}
				});
				JMenuBar menuBar = new JMenuBar();
				menuBar.add(menu);
				frame.setJMenuBar(menuBar);
				frame.getContentPane().add(chart.getChart());
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						if (onClose != null) {
							onClose.run();
						}
						chart.cleanUp();
					}
				});
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});
	}
}
