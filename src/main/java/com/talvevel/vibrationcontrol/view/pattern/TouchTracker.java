/*
 * Records a timeline of presses on one view and runs the vibrator for as long as the view is held.
 * onTouch adds an entry on each down, up or cancel, holding the milliseconds since the first press
 * and whether the view is now pressed. toArray turns consecutive entries into durations. The
 * first-press time is set only once, and reset clears just the entries, so later recordings are
 * still measured from that first press.
 */
package com.talvevel.vibrationcontrol.view.pattern;

import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.Tuple;

import java.util.ArrayList;
import java.util.List;

class TouchTracker implements View.OnTouchListener {


    private long start;

    private List<Tuple<Long, Boolean>> states = new ArrayList<>();
    private Vibrator vibrator;

    public TouchTracker(View button, Vibrator vibrator){
        this.vibrator = vibrator;
        button.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long time = System.currentTimeMillis();
        boolean consumed = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (start == 0) {
                    start = time;
                }
                states.add(new Tuple<>(time - start, true));
                vibrator.vibrate(10000); //vibrate until cancelled
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                states.add(new Tuple<>(time - start, false));
                vibrator.cancel();
                break;
            // Moves and other actions are not consumed and add no entry.
            default:
                consumed = false;
        }
        return consumed;
    }

    public void reset() {
        this.states = new ArrayList<>();
    }

    public int size() {
        return states.size();
    }

    public Option<Tuple<Long, Boolean>> get(int i) {
        return size() > i ? Option.Some(states.get(i)) : Option.None();
    }

    public Option<Tuple<Long, Boolean>> last() {
        return states.isEmpty() ? Option.None() : Option.Some(states.get(states.size() - 1));
    }

    public long start() {
        return start;
    }

    public long[] toArray() {
        long[] result;
        // For n entries there are n-1 gaps: offsets 0, 300 and 500 give [300, 200], a 300 ms press
        // and then a 200 ms pause. A single entry gives an empty array.
        if(size() == 0) {
            result = new long[0];
        } else {
            result = new long[states.size() - 1];
            for (int i = 0; i < states.size() - 1; i++) {
                result[i] = states.get(i + 1).x - states.get(i).x;
            }
        }
        return result;
    }
}
