/*
 * Records a vibration pattern from touches and shows it as a live square-wave graph. TouchTracker
 * watches the touch area and uses the vibrator. GraphUpdater reads the tracker, both as the series
 * the plot draws and as a thread that redraws every 100 ms while there are entries. The done
 * action turns the tracker's array into a Pattern and, when it has any duration, opens
 * PatternEditActivity as a new, unsaved pattern.
 */
package com.talvevel.vibrationcontrol.view.pattern;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.pattern.Pattern;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.MenuIcons;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials;

public class PatternInputTouch extends AppCompatActivity {

    Vibrator vibrator;
    Settings settings;

    XYPlot plot;
    TouchTracker touchTracker;
    /**
     * Starts its own redraw thread in its constructor, so it runs from creation until onDestroy
     * interrupts it.
     */
    GraphUpdater graphUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_input_touch);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new Settings(this);
        vibrator = (Vibrator) settings.getContext().getSystemService(VIBRATOR_SERVICE);

        Tutorial.Sequence seq = Tutorials.patternTouch(settings, this, toolbar);
        if (seq != null) {
            seq.delayed(this, 1000L);
        }

        plot = (XYPlot) findViewById(R.id.dynamicXYPlot);

        View touchArea = findViewById(R.id.touch_area);
        touchTracker = new TouchTracker(touchArea, vibrator);
        // The tracker must exist first, since the updater thread reads it as soon as it is built.
        graphUpdater = new GraphUpdater(touchTracker, plot);

        setUpPlot();

        ImageView touchAppIcon = ((ImageView) findViewById(R.id.button_image));
        touchAppIcon.setImageDrawable(MaterialIconUtil.colorRes(
                GoogleMaterial.Icon.gmd_touch_app, R.color.gv_green, this
        ).sizeDp(125));
    }

    @Override
    protected void onDestroy() {
        // Ends the updater's sleep loop so the thread does not outlive the activity.
        graphUpdater.interrupt();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflater
        getMenuInflater().inflate(R.menu.input, menu);
        MenuIcons.setIcons(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret;
        if (id == R.id.menu_done) {
            Pattern pattern = getPattern();
            // A pattern with zero total time opens no editor. The activity finishes either way,
            // and the editor is told this is not an edit of a stored pattern.
            if (pattern.getTotalTime() > 0) {
                Bundle b = new Bundle();
                b.putSerializable(PatternEditActivity.INTENT_PATTERN, pattern);
                b.putBoolean(PatternEditActivity.INTENT_EDIT_BOOLEAN, false);

                Intent i = new Intent(this, PatternEditActivity.class);
                i.putExtras(b);
                startActivity(i);
            }
            finish();
            ret = true;
        } else if (id == R.id.menu_reset) {
            // An explicit redraw is needed because the updater's loop only redraws while the
            // tracker has entries, so the cleared graph would otherwise stay on screen.
            touchTracker.reset();
            graphUpdater.redraw();
            ret = true;
        } else if (id == R.id.menu_test) {
            getPattern().vibrate(this);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    private void setUpPlot() {
        // Create a formatter to use for drawing a series using LineAndPointRenderer
        LineAndPointFormatter series1Format = new LineAndPointFormatter(ContextCompat.getColor(this, R.color.gv_blue),
                null, ContextCompat.getColor(this, R.color.gv_blue), null);
        // Round joins soften the corners where the square wave's vertical and horizontal segments
        // meet.
        series1Format.getLinePaint().setStrokeJoin(Paint.Join.ROUND);
        // Add the series to the plot:
        plot.addSeries(graphUpdater, series1Format);

        // Remove legend and titles
        plot.getLayoutManager().remove(plot.getLegend());
        plot.getLayoutManager().remove(plot.getDomainTitle());
        plot.getLayoutManager().remove(plot.getRangeTitle());
        plot.getLayoutManager().remove(plot.getTitle());

        // Make background transparent
        plot.getGraph().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.getBorderPaint().setColor(Color.TRANSPARENT);

        // Remove lines
        plot.getGraph().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraph().getRangeGridLinePaint().setColor(Color.TRANSPARENT);

        plot.getGraph().setMarginLeft(0);
        plot.getGraph().setPaddingBottom(-50);
    }

    /**
     * Builds a new Pattern from the tracker's current durations on every call, for both testing
     * and finishing.
     */
    private Pattern getPattern() {
        return new Pattern(touchTracker.toArray());
    }
}
