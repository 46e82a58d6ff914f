/*
 * Writes each new element from one or more subscribed streams as a row of comma separated values
 * to a file. The constructor opens the file, writes a header row, starts a LogThread, then
 * registers one subscriber per stream. Each subscriber pushes its stream index and then the
 * element onto a shared Queue. The thread pops these pairs and writes a row holding every stream's
 * columns, repeating the last element seen on the other streams. stop() removes the subscribers
 * and pushes -1, after which the thread closes the file.
 */
package ti.observable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ti.chimera.Registry;
import ti.chimera.service.MDMService;

/**
 * Logs one or more TimeSequenceElementStreams.  The data is written to whatever
 * file is provided as comma separated values.
 */
public class Log {

    private String connectionName;
    private MDMService mdmService;
    /**
     * The queue used to pass incoming values to the LogThread.
     */
    private Queue queue;
    /**
     * The subscribers used with the connection. Each pushes the index of its
     * stream followed by the element onto the queue.
     */
    private TimeSequenceElementStreamSubscriber tseStreamSubscribers[];

    /**
     * Thread represented by the log. It is closed when the <code>Log.stop()</code> method is called.
     */
    private static class LogThread extends Thread {
        String fileName;
        TimeSequenceElementStream tseStreams[];
        Queue queue;
        BufferedWriter writer;
        /**
         * Last element received per stream index, null until that stream delivers one; it fills
         * the columns of streams that did not change in a given row.
         */
        TimeSequenceElement previousLine[];
        private final Log owner;

        public LogThread(Log container,
                         String fileName,
                         TimeSequenceElementStream tseStreams[],
                         Queue queue) {
            owner = container;
            this.fileName = fileName;
            this.tseStreams = tseStreams;
            this.queue = queue;
            try {
                File f = new File(fileName);
                writer = new BufferedWriter(new FileWriter(f));
            } catch (IOException e) {
                //FIXME put some feedback here
            }
            // Runs in the constructor on the calling thread, before start(), so the header row
            // comes before any data row.
            writeColumnHeaders();
            previousLine = new TimeSequenceElement[tseStreams.length];
        }

        /**
         * Each stream gets a column group chosen by its contract class: three columns (Info, New
         * Element, Discontinuity size) for plain elements, four with a leading Value for real
         * ones, and for arrays one Value column per slot plus those three. For example a real
         * stream named temp yields "temp - Value","temp - Info","temp - New Element","temp -
         * Discontinuity size". Groups are joined by commas, and timeSequenceElementToText must
         * produce the same number of fields per group.
         */
        private void writeColumnHeaders() {
            String header = "";
            for (int i = 0; i < tseStreams.length; i++) {
                if (i != 0) {
                    header += ",";
                }
                if (tseStreams[i].getContract().isAssignableFrom(TimeSequenceElement.class)) {
                    header += "\""
                            + tseStreams[i].getName()
                            + " - Info\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - New Element\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - Discontinuity size\"";
                } else if (tseStreams[i].getContract().isAssignableFrom(TimeSequenceElementReal.class)) {
                    header += "\""
                            + tseStreams[i].getName()
                            + " - Value\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - Info\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - New Element\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - Discontinuity size\"";
                } else if (tseStreams[i].getContract().isAssignableFrom(TimeSequenceElementArray.class)) {
                    // The width comes from the stream, so a size of 2 on stream x adds "x[0] -
                    // Value" and "x[1] - Value".
                    int arraySize = tseStreams[i].getArraySize();
                    for (int j = 0; j < arraySize; j++) {
                        header += "\""
                                + tseStreams[i].getName()
                                + "["
                                + j
                                + "]"
                                + " - Value\",";
                    }
                    header += "\""
                            + tseStreams[i].getName()
                            + " - Info\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - New Element\","
                            + "\""
                            + tseStreams[i].getName()
                            + " - Discontinuity size\"";
                }
            }
            // Write failures are printed and otherwise ignored, so logging carries on.
            try {
                writer.write(header);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one row as one text group per stream. The stream at index gets the new element
         * marked TRUE, and that element is remembered for it. Every other stream repeats its
         * remembered element marked FALSE, or blanks if it has none yet. Example with two real
         * streams: after 1.5 arrives on stream 0 and then 2.0 on stream 1, the second row is
         * 1.5,,"FALSE",,2.0,,"TRUE",.
         */
        private String[] newLine(TimeSequenceElement tse, int index) {
            String newLine[] = new String[previousLine.length];
            for (int i = 0; i < previousLine.length; i++) {
                if (i == index) {
                    newLine[i] = timeSequenceElementToText(tse, true, i);
                    previousLine[index] = tse;
                } else {
                    newLine[i] = timeSequenceElementToText(previousLine[i],
                            false, i);
                }
            }
            return newLine;
        }

        /**
         * Returns one group of fields matching the header group of stream index. Non-empty info is
         * wrapped in double quotes. A real or array element leaves the Discontinuity size field
         * empty. A discontinuity leaves the value fields empty and puts its count in that last
         * field. A null element, from a stream that has not reported yet, yields only commas for
         * the group's width.
         */
        private String timeSequenceElementToText(TimeSequenceElement tse,
                                                 boolean isNewTse,
                                                 int index) {
            String newTse = "\"FALSE\"";
            if (isNewTse) {
                newTse = "\"TRUE\"";
            }
            String text = "";
            // tse is declared as TimeSequenceElement, so any non-null element would also pass the
            // final instanceof test; the specific classes are checked first so they get their own
            // layouts.
            if (tse instanceof TimeSequenceElementReal) {
                TimeSequenceElementReal tseReal = (TimeSequenceElementReal) tse;
                double value = tseReal.getValue();
                String info = tseReal.getInfo();
                if (!info.equals("")) {
                    info = "\"" + info + "\"";
                }
                text = value + "," + info + "," + newTse + ",";
            } else if (tse instanceof TimeSequenceElementArray) {
                TimeSequenceElementArray tseArray = (TimeSequenceElementArray) tse;
                double value[] = tseArray.getValue();
                String info = tseArray.getInfo();
                if (!info.equals("")) {
                    info = "\"" + info + "\"";
                }
                String s = "";
                for (int i = 0; i < value.length; i++) {
                    if (i != 0) {
                        s += ",";
                    }
                    s += value[i];
                }
                text = s + "," + info + "," + newTse + ",";
            } else if (tse instanceof TimeSequenceElementDiscontinuity) {
                TimeSequenceElementDiscontinuity tseDiscont = (TimeSequenceElementDiscontinuity) tse;
                int count = tseDiscont.getValue();
                String info = tseDiscont.getInfo();
                if (!info.equals("")) {
                    info = "\"" + info + "\"";
                }
                // For a discontinuity the stream's contract decides how many empty value fields
                // come before info; an array of size 3 gives ",,," so the group still has 3 + 3
                // fields.
                if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElement.class)) {
                    text = info + "," + newTse + "," + count;
                } else if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElementReal.class)) {
                    text = "," + info + "," + newTse + "," + count;
                } else if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElementArray.class)) {
                    int arraySize = tseStreams[index].getArraySize();
                    String s = "";
                    for (int j = 0; j < arraySize; j++) {
                        s += ",";
                    }
                    text = s + info + "," + newTse + "," + count;
                }
            } else if (tse instanceof TimeSequenceElement) {
                String info = tse.getInfo();
                if (!info.equals("")) {
                    info = "\"" + info + "\"";
                }
                text = info + "," + newTse + ",";
            } else if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElement.class)) {
                text = ",,";
            } else if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElementReal.class)) {
                text = ",,,";
            } else if (tseStreams[index].getContract().isAssignableFrom(TimeSequenceElementArray.class)) {
                int arraySize = tseStreams[index].getArraySize();
                String s = "";
                for (int j = 0; j < arraySize; j++) {
                    s += ",";
                }
                text = s + ",,";
            }
            return text;
        }

        /**
         * Joins the groups with commas and ends the row with BufferedWriter.newLine(), which uses
         * the platform line separator.
         */
        private void writeLine(String line[]) {
            String l = "";
            for (int i = 0; i < line.length; i++) {
                if (i != 0) {
                    l += ",";
                }
                l += line[i];
            }
            try {
                writer.write(l);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the queue as index/element pairs, so each subscriber's two pushes must be popped
         * together and in order. Any non-Integer item or the index -1 ends the loop, after which
         * close() flushes the buffered rows to the file.
         */
        public void run() {
            while (true) {
                Object o = queue.pop();
                if (!(o instanceof Integer)) {
                    break;
                }
                int index = ((Integer) o).intValue();
                if (index == -1) {
                    break;
                }
                TimeSequenceElement tse = (TimeSequenceElement) queue.pop();
                writeLine(newLine(tse, index));
            }
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a log file.
     *
     * @param connectionName the connection the streams belong to
     * @param tseStreams  TimeSequenceElementStreams to log
     * @param logFileName The name of the log file to which the values should be written.
     * @param registry the registry providing the services
     */
    public Log(String connectionName, TimeSequenceElementStream tseStreams[],
               String logFileName, Registry registry) {
        this.connectionName = connectionName;
        mdmService = (MDMService) registry.getService("mdm");
        //set up the Queue and Thread to deal with all writing to file
        queue = new Queue();
        // The thread starts before any subscriber is added, so a consumer exists before any
        // element can be pushed.
        new LogThread(this, logFileName, tseStreams, queue).start();
        tseStreamSubscribers = new TimeSequenceElementStreamSubscriber[tseStreams.length];
        for (int i = 0; i < tseStreamSubscribers.length; i++) {
            final int j = i;
            // Each anonymous subscriber keeps its own index, which newLine uses to pick the column
            // group for that stream.
            tseStreamSubscribers[i] = new TimeSequenceElementStreamSubscriber() {
                int index = j;

                public void newTimeSequenceElement(TimeSequenceElement tse) {
                    queue.push(new Integer(index));
                    queue.push(tse);
                }
            };
            // Subscription is by stream name, and index i matches tseStreams[i] in the header.
            mdmService.addTimeSequenceElementStreamSubscriber(connectionName,
                    tseStreams[i].getName(), tseStreamSubscribers[i]);
        }
    }

    /**
     * Stop the log's operation.
     */
    public void stop() {
        // Subscribers are removed before the sentinel is pushed, so elements pushed earlier are
        // written before the thread stops, as long as the queue returns items in push order.
        for (int i = 0; i < tseStreamSubscribers.length; i++) {
            mdmService.removeTimeSequenceElementStreamSubscriber(connectionName,
                    tseStreamSubscribers[i]);
        }
        // -1 is the stop sentinel that run checks for; it ends the loop and closes the file.
        queue.push(new Integer(-1));
    }

}
