package ti.observable;

import ti.chart.AbstractChart;
import ti.chimera.Registry;
import ti.chimera.service.ChartFactoryService;
import ti.chimera.service.ChartViewService;
import ti.chimera.service.MDMService;

/**
 * Graphs one or more TimeSequenceElementStreams. Fires up a separate thread to
 * deal with all graphing.
 */
public class Graph {
    private String connectionName;
    private MDMService mdmService;
    /**
     * The Queue used by the GraphThread and the
     * TimeSequenceElementStreamSubscribers.
     */
    private Queue queue;
    /**
     * The TimeSequenceElementStreamSubscribers representing each TimeSequenceElementStream.
     * Each pushes the index of its stream followed by the element onto the queue.
     */
    private TimeSequenceElementStreamSubscriber tseStreamSubscribers[];

    /**
     * Represents the graphing thread, which runs between the opening of the chart and its closing.
     */
    static class GraphThread extends Thread {
        String tseStreamNames[];
        Queue queue;
        Registry registry;
        AbstractChart chart;
        TimeSequenceElementReal previousElements[];
        volatile boolean chartIsOpen;
        final Graph owner;

        public GraphThread(final Graph container, String graphName, String tseStreamNames[], Queue queue,
                           Registry registry) {
            owner = container;
            chartIsOpen = false;
            this.tseStreamNames = tseStreamNames;
            this.queue = queue;
            this.registry = registry;
            // One slot per stream holds its latest element, so every chart row has a value for
            // each series.
            previousElements = new TimeSequenceElementReal[tseStreamNames.length];
            ChartFactoryService cfs = (ChartFactoryService) registry.getService("chart factory");
            chart = cfs.createChart(ti.chimera.service.ChartFactoryService.OFFSET_XY_CHART, graphName, tseStreamNames,
                    0, tseStreamNames.length);
            ChartViewService cvs = (ChartViewService) registry.getService("chart view");
            cvs.displayChart(chart, new Runnable() {
                //when the chart is closed
                public void run() {
                    container.unsubscribe();
                    chartIsOpen = false;
                    // wakes the run loop, which ends on anything other than an Integer
                    container.queue.push(Boolean.FALSE);
                }
            });
            // This is set only after displayChart returns. The close callback clears it and wakes
            // the run loop, which then ends.
            chartIsOpen = true;
        }

        private void graph(TimeSequenceElementReal tse, int index) {
            // No x values are passed; each row carries one y value per stream.
            double xPlotValues[] = null;
            double yPlotValues[] = new double[tseStreamNames.length];
            // A stream that has not reported yet is plotted as 0. For example, with three streams,
            // if stream 1 reports 2.5 first, the row is [0, 2.5, 0].
            for (int i = 0; i < previousElements.length; i++) {
                if (i == index) {
                    yPlotValues[i] = tse.getValue();
                    previousElements[i] = tse;
                } else if (previousElements[i] != null) {
                    yPlotValues[i] = previousElements[i].getValue();
                } else {
                    yPlotValues[i] = 0;
                }
            }
            chart.addData(xPlotValues, 0, yPlotValues, 0);
        }

        public void run() {
            while (chartIsOpen) {
                // Entries come in pairs, an Integer index followed by its element. Anything other
                // than an Integer ends the loop and unsubscribes.
                Object o = queue.pop();
                if (o instanceof Integer) {
                    int index = ((Integer) o).intValue();
                    // Only real-valued elements can be graphed; any other element type in the
                    // queue fails this cast.
                    TimeSequenceElementReal tse = (TimeSequenceElementReal) queue.pop();
                    graph(tse, index);
                } else {
                    owner.unsubscribe();
                    break;
                }
            }
        }
    }

    /**
     * Create a graph.
     *
     * @param connectionName the connection the streams belong to
     * @param tseStreamNames names of the TimeSequenceElementStreams to graph
     * @param graphName the title of the chart
     * @param registry the registry providing the services
     */
    public Graph(String connectionName, String tseStreamNames[], String graphName, Registry registry) {
        this.connectionName = connectionName;
        mdmService = (MDMService) registry.getService("mdm");
        //set up the Queue and Thread to deal with all graphing
        queue = new Queue();
        // The chart is created and displayed inside the GraphThread constructor, on this thread,
        // before any subscriber is added.
        new GraphThread(this, graphName, tseStreamNames, queue, registry).start();
        tseStreamSubscribers = new TimeSequenceElementStreamSubscriber[tseStreamNames.length];
        for (int i = 0; i < tseStreamSubscribers.length; i++) {
            // The index is copied into a final local so the anonymous subscriber can capture it.
            final int j = i;
            tseStreamSubscribers[i] = new TimeSequenceElementStreamSubscriber() {
                int index = j;

                public void newTimeSequenceElement(TimeSequenceElement tse) {
                    // The index and the element go in as two separate entries, and the run loop
                    // pops them in this order.
                    queue.push(new Integer(index));
                    queue.push(tse);
                }
            };
            mdmService.addTimeSequenceElementStreamSubscriber(connectionName, tseStreamNames[i],
                    tseStreamSubscribers[i]);
        }
    }

    /**
     * This is called both from the chart-close callback and from the run loop, and it removes
     * every subscriber the constructor registered.
     */
    final void unsubscribe() {
        for (int i = 0; i < tseStreamSubscribers.length; i++) {
            mdmService.removeTimeSequenceElementStreamSubscriber(connectionName, tseStreamSubscribers[i]);
        }
    }
}
