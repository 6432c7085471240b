package com.talvevel.vibrationcontrol.view.pattern;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.Tuple;

/**
 * Series the plot reads on each redraw, and the thread that triggers those redraws. The thread
 * starts in the constructor and runs until interrupted. Each tracked entry becomes two points so
 * the line draws square steps.
 */
class GraphUpdater extends Thread implements XYSeries {

    private TouchTracker tracker;
    private XYPlot plot;

    public GraphUpdater(TouchTracker tracker, XYPlot plot) {
        this.tracker = tracker;
        this.plot = plot;

        start();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {

                if (tracker.size() > 0) {
                    // The redraw loop only runs while something is tracked. A reset tracker needs
                    // an explicit redraw from the caller.
                    redraw(); // Keep the last point moving with the current time
                }

                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interrupt, as sent from onDestroy, ends the loop here because the catch sits
            // outside it.
            e.printStackTrace();
        }
    }

    public void redraw() {
        plot.getLayoutManager().refreshLayout();
        plot.redraw();
    }

    @Override
    public int size() {
        // We need to duplicate each entry to make sure we end up with squares and not triangles
        // Number of tracked entries + 1 to make sure the graph ends up with the current time
        return tracker.size() * 2 + 1;
    }

    @Override
    public Number getX(int index) {

        Number x;
        if (tracker.size() == 0) {
            x = 0;
        } else if (index >= tracker.size() * 2) {
            // The closing point follows the clock but stops 2000 ms after the last entry. For
            // example, with the last entry at 500 and 4000 ms elapsed, x = 2500.
            x = Math.min(
                    System.currentTimeMillis() - tracker.start(),
                    tracker.last().map(Tuple.<Long, Boolean>mapX()).getOrElse(0L) + 2000L
            );
        } else {
            int i = index % 2;
            // For example, index 5 gives i = 1 and p = 2: the second copy of entry 2, shifted 1 ms
            // so the step edge is nearly vertical.
            int p = (index - i) / 2;
            x = tracker.get(p).map(Tuple.<Long, Boolean>mapX()).getOrElse(0L) + i;
        }
        return x;
    }

    @Override
    public Number getY(int index) {

        Integer y;
        if (tracker.size() == 0) {
            y = 0;
        } else if (index >= tracker.size() * 2) {
            y = tracker.last().getOrElse(new Tuple<Long, Boolean>(0L, false)).y ? 1 : 0;
        } else {
            // i is 0 or 1.
            // We need to duplicate each entry so i flips between 0 and 1 to know if we
            // need to get the latest or next value.
            int i = index % 2;
            int p = (index - i) / 2;
            boolean value = tracker.get(p).map(Tuple.<Long, Boolean>mapY()).getOrElse(false);
            // The first copy of each pair takes the opposite value, so the line reaches the entry
            // time at the old level and then jumps.
            if (i == 0) value = !value;

            y = value ? 1 : 0;
        }
        return y;
    }

    @Override
    public String getTitle() {
        return "";
    }
}
