/*
 * Builds a Swing view that stacks a JFreeChart line plot of an XYChartDataset, a horizontal scroll
 * bar, and controls for the y range, display duration, pausing and auto-ranging. The chart
 * registers as the dataset's bounds listener, so each bounds change replaces the scroll bar's
 * model. Moving the bar asks the dataset to scroll, which it honours only while paused. Data,
 * legends and export requests go straight to the dataset, and cleanUp calls the dataset's
 * unInitialize.
 */
package ti.chart;

import com.jrefinery.chart.ChartPanel;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.JFreeChartConstants;
import com.jrefinery.chart.NumberAxis;
import com.jrefinery.chart.StandardXYItemRenderer;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.chart.XYPlot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

import ti.chimera.Main;

public class XYChart extends AbstractChart implements DataBoundChangeListener {

    private Box viewComponent = null;
    private Box optionsBox = null;
    private Box buttonBox = null;
    private Box rangeBox = null;
    private Box fieldBox = null;
    private JPanel rangePanel = new JPanel(new GridLayout(3, 2));
    private JLabel maxLabel = new JLabel("MaxYAxis");
    private JLabel minLabel = new JLabel("MinYAxis");
    private JLabel durLabel = new JLabel("Time Period");
    JTextField durField = new JTextField();
    JTextField maxField = new JTextField();
    JTextField minField = new JTextField();
    private JButton applyBut = null;
    private JCheckBox pauseBox = null;
    JCheckBox autoRangeBox = null;
    private Action pauseAction = null;
    private Action applyAction = null;
    private Action autoRangeAction = null;
    private Action resetAction = null;
    /**
     * paused and autoRange mirror the two check boxes; autoRange starts true to match autoRangeBox
     * being selected in the constructor.
     */
    boolean paused = false;
    boolean autoRange = true;
    private ChartPanel chartPanel = null;
    private JFreeChart chart = null;
    XYChartDataset dataSet = null;
    private String[] legends = null;
    private final String CHART_TITLE = "XY Chart ";
    private final String VERTICAL_AXIS_TITLE = "Y-Axis";
    private final String HORIZONTAL_AXIS_TITLE = "X-Axis";

    private boolean hideOption = false;

    XYPlot xyPlot = null;

    private JScrollBar scrollBar;

    public XYChart(int xFieldValues, int yFieldValues) {
        this(null, null, xFieldValues, yFieldValues);
    }

    public XYChart(String[] legends, String title, int xPlotValues, int yPlotValues) {

        // The actions must exist before the button and check boxes that are built from them.
        createActionItems();
        applyBut = new JButton(applyAction);
        pauseBox = new JCheckBox(pauseAction);
        autoRangeBox = new JCheckBox(autoRangeAction);
        autoRangeBox.setSelected(true);

        // The pixel width of the "Time Period" text caps every label and field, so the three pairs
        // share one size. A zero width leaves the default sizes.
        int compWidth = maxLabel.getFontMetrics(maxLabel.getFont()).stringWidth(durLabel.getText());
        int compHeight = maxLabel.getFontMetrics(maxLabel.getFont()).getHeight();
        if (compWidth > 0) {
            Dimension compSize = new Dimension(compWidth, compHeight);
            maxLabel.setMaximumSize(compSize);
            maxField.setMaximumSize(compSize);
            minLabel.setMaximumSize(compSize);
            minField.setMaximumSize(compSize);
            durLabel.setMaximumSize(compSize);
            durField.setMaximumSize(compSize);

        }

        viewComponent = new Box(BoxLayout.Y_AXIS);
        optionsBox = new Box(BoxLayout.X_AXIS);
        rangeBox = new Box(BoxLayout.Y_AXIS);
        buttonBox = new Box(BoxLayout.Y_AXIS);
        fieldBox = new Box(BoxLayout.X_AXIS);
        buttonBox.add(pauseBox);
        buttonBox.add(autoRangeBox);
        fieldBox.add(maxLabel);
        fieldBox.add(maxField);
        fieldBox.add(minLabel);
        fieldBox.add(minField);
        fieldBox.add(durLabel);
        fieldBox.add(durField);
        rangeBox.add(fieldBox);
        rangeBox.add(applyBut);
        rangeBox.add(rangeBox.createVerticalStrut(10));
        optionsBox.add(rangeBox);
        // Half that width separates the range controls from the check boxes.
        optionsBox.add(optionsBox.createHorizontalStrut(compWidth / 2));
        optionsBox.add(buttonBox);
        // The bar starts with an empty range; its working model arrives through
        // dataBoundsChangeNotification.
        scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
        scrollBar.addAdjustmentListener(
            new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent event) {
            // This takes effect only while paused, since scrollToData ignores positions otherwise.
            // dataSet is read when the event fires, not when the listener is built.
            dataSet.scrollToData(event.getValue());
            }
            }
            );
            // createDataset is called inside this constructor, so an override runs before its own
            // class's field initializers.
            dataSet = createDataset(legends, xPlotValues, yPlotValues);
        NumberAxis xAxis = new HorizontalNumberAxis(HORIZONTAL_AXIS_TITLE);
        // Keeps the x axis from stretching down to include zero when the x values lie far from it.
        xAxis.setAutoRangeIncludesZero(false);
        VerticalNumberAxis axis = new VerticalNumberAxis(VERTICAL_AXIS_TITLE);
        XYPlot plot = new XYPlot(dataSet, xAxis, axis);
        plot.setRenderer(new StandardXYItemRenderer(StandardXYItemRenderer.LINES));
        xyPlot = plot;
        chart = new JFreeChart(title, JFreeChartConstants.DEFAULT_TITLE_FONT, plot, true);
        chartPanel = new ChartPanel(chart);
        viewComponent.add(chartPanel);
        viewComponent.add(scrollBar);
        viewComponent.add(optionsBox);
        // Registered last, once the scroll bar exists, because each bounds change replaces the
        // bar's model.
        dataSet.addDataBoundChangeListener(this);

    }

    /**
     * Called by the constructor; a chart on another kind of dataset overrides it.
     */
    protected XYChartDataset createDataset(String[] legends, int xPlotValues, int yPlotValues) {
        return new XYChartDataset(legends, xPlotValues, yPlotValues);
    }

    public void dataBoundsChangeNotification(DataBoundsChangeEvent dbce) {
        try {
            // getValue yields the model that setModel installs; any failure is printed and not
            // passed on.
            scrollBar.setModel(dbce.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public javax.swing.Action[] getActionList() {
        // Only Reset is offered to the host; pause, apply and auto-range live in the chart's own
        // panel.
        return new Action[] {resetAction};
    }

    public java.awt.Component getChart() {
        return viewComponent;
    }

    public void cleanUp() {
        // This stops the dataset's update thread and drops its lists, so data added afterwards is
        // not stored.
        this.dataSet.unInitialize();
    }

    public synchronized void addData(double[] xValues, int xSeriesIndex, double[] yValues, int ySeriesIndex) {
        dataSet.addData(xValues, xSeriesIndex, yValues, ySeriesIndex);
    }

    public void setLegend(String[] legends) {
        this.legends = legends;
        this.dataSet.setLegend(legends);
    }

    public void setTitle(List titles) {
        this.chart.setTitles(titles);
    }

    public void savePlotData(Main user, OutputStreamWriter osw) {
        // The dataset writes the rows through the host's swing worker service and closes osw when
        // done.
        this.dataSet.exportPlotValuesToDisk(user, osw);
    }

    private void createActionItems() {

        this.resetAction = new AbstractAction("Reset") {
            public void actionPerformed(ActionEvent ae) {
                dataSet.reset();
            }
        };

        this.pauseAction = new AbstractAction("Pause chart") {
            public void actionPerformed(ActionEvent ae) {
                // Each click flips paused. The dataset holds back chart updates while paused and
                // jumps to the newest rows when resumed.
                if (!paused) {
                    paused = true;
                } else {
                    paused = false;
                }
                dataSet.pause(paused);
            }
        };

        this.applyAction = new AbstractAction("Apply") {
            public void actionPerformed(ActionEvent ae) {
                String durTxt = durField.getText();
                int dur = 0;
                // A blank or non-positive duration leaves the window as it is. Non-numeric text
                // throws NumberFormatException out of this handler before the range is touched.
                if (durTxt.trim().length() > 0) {
                    dur = (new Integer(durTxt.trim())).intValue();
                }
                if (dur > 0) {
                    dataSet.setDisplayDuration(dur);
                }
                double max = 0, min = 0;
                String maxTxt = maxField.getText();
                String minTxt = minField.getText();
                // The y range changes only when MaxYAxis has text. A blank MinYAxis means 0, so a
                // max of 10 alone gives the range 0 to 10.
                if (maxTxt.trim().length() > 0) {
                    max = (new Double(maxTxt.trim())).doubleValue();
                    if (minTxt.trim().length() > 0) {
                        min = (new Double(minTxt.trim())).doubleValue();
                    }
                    // a manual range turns auto-ranging off
                    if (autoRange) {
                        // doClick unticks the box and runs autoRangeAction, which flips autoRange
                        // to false and turns the axis's auto-range off before setRange.
                        autoRangeBox.doClick();
                    }
                    ValueAxis axis = xyPlot.getRangeAxis();
                    axis.setRange(min, max);
                }
            }
        };

        this.autoRangeAction = new AbstractAction("AutoRange") {

            public void actionPerformed(ActionEvent ae) {
                if (!autoRange) {
                    autoRange = true;
                    // A single space trims to empty, so Apply treats the cleared fields as blank;
                    // durField is left untouched.
                    maxField.setText(" ");
                    minField.setText(" ");
                } else {
                    autoRange = false;
                }
                ValueAxis axis = xyPlot.getRangeAxis();
                axis.setAutoRange(autoRange);
            }

        };

    }

}
