/*
 * Lets the user edit a vibration pattern: its name, repeat count, pause between repeats, and the
 * list of alternating vibrate and pause durations. onCreate takes the pattern from the saved state
 * after a rotation, or else from the intent extras, then wires each row so that a change updates
 * `pattern` and calls save(). `originalPattern` holds a snapshot only when the pattern is already
 * stored. That snapshot decides whether changes persist at once, which menu items show, and
 * whether leaving asks to save. The rows for individual entries are rebuilt after every change to
 * the duration array, since entries can be added or removed.
 */
package com.talvevel.vibrationcontrol.view.pattern;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.pattern.Pattern;
import com.talvevel.vibrationcontrol.pattern.PatternUtil;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.MenuIcons;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;
import com.talvevel.vibrationcontrol.util.extensions.activity.ActivityUtil;
import com.talvevel.vibrationcontrol.util.extensions.handler.row.DrawableUtil;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials;
import com.talvevel.vibrationcontrol.viewhelpers.IntViewHelper;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PatternEditActivity extends AppCompatActivity {

    /**
     * Serves both as the intent extra key and as the key in the saved-state bundle, so rotation
     * and launch share one restore path.
     */
    public static final String INTENT_PATTERN = "pattern";
    public static final String INTENT_ORIGINAL_PATTERN = "original_pattern";
    /**
     * When this extra is true, onCreate takes a snapshot as `originalPattern` and treats the
     * pattern as already stored; PatternInputTouch passes false for a freshly recorded one.
     */
    public static final String INTENT_EDIT_BOOLEAN = "edit";
    private static final int SCALE_DELAY = 30;
    /**
     * Holds the pattern being edited. It stays null when neither saved state nor intent extras
     * exist, and then no row gets any behaviour.
     */
    private Pattern pattern;

    /**
     * Non-empty only for a stored pattern. It is replaced by a new snapshot after each successful
     * save, and is passed to PatternUtil.save alongside the edited pattern.
     */
    private Option<Pattern> originalPattern = Option.None();
    /**
     * Stays null when `pattern` is null, which is why onBackPressed checks it before use.
     */
    private PatternEditFloatingButtonHelper floatingButtonHelper;
    private Settings settings;
    private LinearLayout rowContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pattern);
        settings = new Settings(this);

        // Set as toolbar and enable buttons / behaviors
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        rowContainer = ((LinearLayout) findViewById(R.id.pattern_edit_row_container));
        // The callback builds the edit tutorial and starts it only when Tutorials returns a
        // sequence.
        ActivityUtil.animateRows(this, rowContainer, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Tutorial.Sequence seq = Tutorials.patternEdit(settings, PatternEditActivity.this, toolbar);
                if (seq != null) {
                    seq.invoke(PatternEditActivity.this);
                }
                return null;
            }
        });

        // Saved state is checked before the intent so that a rotation keeps unsaved edits instead
        // of reloading the launch extras.
        if (savedInstanceState != null) {
            // Just rotated
            pattern = (Pattern) savedInstanceState.getSerializable(INTENT_PATTERN);
            originalPattern = Option.of((Pattern) savedInstanceState.getSerializable(INTENT_ORIGINAL_PATTERN));
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            pattern = (Pattern) getIntent().getExtras().get(INTENT_PATTERN);
            if (getIntent().getExtras().getBoolean(INTENT_EDIT_BOOLEAN)) {
                // A snapshot here marks the pattern as stored, which turns on the auto-save in
                // save() and shows the delete menu instead of save.
                originalPattern = Option.of(pattern.copy());
            } else {
                originalPattern = Option.None();
            }
        }

        if (pattern != null) {
            // Set behaviors and texts
            final View name = rowContainer.<View>findViewById(R.id.row_name);
            String nameStr = pattern.getName();
            // A null or whitespace-only name shows the default title string instead.
            if (nameStr != null && nameStr.trim().length() > 0) {
                ((TextView) name.findViewById(R.id.title)).setText(nameStr);
            } else {
                ((TextView) name.findViewById(R.id.title)).setText(R.string.activity_pattern_edit_default_name);
            }
            ((TextView) name.findViewById(R.id.description)).setText(pattern.getPatternDescription());
            ((ImageView) name.findViewById(R.id.image)).setImageDrawable(
                    PatternUtil.getPatternIcon(this, (int) pattern.getTotalTime())
            );

            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field starts empty. OK stores whatever was typed, even blank, and shows
                    // it as the title directly without the default-name fallback.
                    final EditText edit = new EditText(PatternEditActivity.this);
                    new MaterialStyledDialog.Builder(PatternEditActivity.this)
                            .setTitle(getString(R.string.activity_pattern_edit_name_title))
                            .setDescription(getString(R.string.activity_pattern_edit_name_description))
                            .setPositive(getString(android.R.string.ok), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    pattern.setName(edit.getText().toString());
                                    ((TextView) name.findViewById(R.id.title)).setText(pattern.getName());

                                    save();
                                }
                            })
                            .setNegative(getString(android.R.string.cancel), null)
                            .setHeaderColor(R.color.gv_blue)
                            .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_title, PatternEditActivity.this))
                            .withDialogAnimation(true)
                            .withIconAnimation(false)
                            .setCustomView(edit)
                            .show();
                }
            });

            // Repeat count cannot go below 1 in the dialog. Each accepted value is written to the
            // pattern and passed to save().
            new IntViewHelper.Builder(rowContainer.<View>findViewById(R.id.row_repeat))
                    .withTitle(R.string.activity_pattern_edit_repeat_title)
                    .withDescription(R.string.activity_pattern_edit_repeat_description)
                    .withDialogTitle(R.string.dialog_pattern_repeat_title)
                    .withDialogDescription(R.string.activity_pattern_edit_repeat_description)
                    .withDialogStyle(R.color.gv_green, GoogleMaterial.Icon.gmd_replay)
                    .withSingleValue(pattern.getRepeat())
                    .withMinimumValue(1)
                    .withChangeAction(new FunctionI<Integer[]>() {
                        @Override
                        public void apply(Integer[] i) {
                            pattern.setRepeat(i[0]);
                            save();
                        }
                    })
                    .create();

            ImageView repeatIcon = ((ImageView) rowContainer
                    .<View>findViewById(R.id.row_repeat).findViewById(R.id.icon));
            if (repeatIcon != null) {
                repeatIcon.setImageDrawable(
                        DrawableUtil.handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_replay, this))
                );
            }

            // The pause is cast to int for the helper and, like the repeat count, has a minimum of
            // 1.
            new IntViewHelper.Builder(rowContainer.<View>findViewById(R.id.row_pause_repeat))
                    .withTitle(R.string.activity_pattern_edit_repeat_pause_title)
                    .withDescription(R.string.activity_pattern_edit_repeat_pause_description)
                    .withDialogTitle(R.string.dialog_pattern_repeat_pause_title)
                    .withDialogDescription(R.string.activity_pattern_edit_repeat_pause_description)
                    .withDialogStyle(R.color.gv_green, GoogleMaterial.Icon.gmd_loop)
                    .withSingleValue((int) pattern.getPause())
                    .withMinimumValue(1)
                    .withChangeAction(new FunctionI<Integer[]>() {
                        @Override
                        public void apply(Integer[] i) {
                            pattern.setRepeatPause(i[0]);
                            save();
                        }
                    })
                    .create();

            ImageView repeatPauseIcon = ((ImageView) rowContainer
                    .<View>findViewById(R.id.row_pause_repeat).findViewById(R.id.icon));
            if (repeatPauseIcon != null) {
                repeatPauseIcon.setImageDrawable(
                        DrawableUtil.handlerRowAlpha(MaterialIconUtil.black(GoogleMaterial.Icon.gmd_loop, this))
                );
            }

            addPatternLines();

            // The recorded durations are appended after the existing ones, e.g. [100, 50] plus
            // [200, 80] gives [100, 50, 200, 80]. The parameter shadows the field, hence the
            // qualified PatternEditActivity.this.pattern.
            floatingButtonHelper = new PatternEditFloatingButtonHelper(this, new FunctionI<long[]>() {
                @Override
                public void apply(long[] pattern) {
                    long[] oldPattern = PatternEditActivity.this.pattern.getPattern();
                    long[] newPattern = Arrays.copyOf(oldPattern, oldPattern.length + pattern.length);
                    System.arraycopy(pattern, 0, newPattern, oldPattern.length, pattern.length);

                    updatePattern(newPattern);
                }
            });
        }
    }

    /**
     * Rebuilds one row per duration. Even indices are vibrations and odd ones are pauses. A
     * trailing pause has no effect, so it gets no row: [100, 50, 200, 60] shows three rows
     * (vibrate 100, pause 50, vibrate 200), while [100, 50, 200] shows all three.
     */
    @SuppressLint("SetTextI18n")
    private void addPatternLines() {
        LinearLayout container = (LinearLayout) rowContainer.findViewById(R.id.pattern_lines);
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(rowContainer.getContext());
        final long[] p = pattern.getPattern();

        int itemsExcludingLastPause;
        if (p.length % 2 != 0) {
            itemsExcludingLastPause = p.length;
        } else {
            itemsExcludingLastPause = p.length - 1;
        }

        for (int i = 0; i < itemsExcludingLastPause; i++) {
            View view = inflater.inflate(R.layout.row_number_simple_view, container, false);

            // `item` is captured so each row's edit and delete callbacks act on the index it was
            // built for.
            final int item = i;
            boolean vibrate = i % 2 == 0;
            new IntViewHelper.Builder(view)
                    .withTitle(vibrate ?
                            R.string.activity_pattern_edit_row_vibrate
                            :
                            R.string.activity_pattern_edit_row_pause
                    )
                    .withDialogTitle(vibrate ?
                            R.string.activity_pattern_edit_row_vibrate
                            :
                            R.string.activity_pattern_edit_row_pause
                    )
                    .withDialogDescription(R.string.dialog_pattern_edit_row_description)
                    .withDialogStyle(vibrate ? R.color.gv_gray :
                            R.color.gv_grayLight, vibrate ? GoogleMaterial.Icon.gmd_vibration :
                            GoogleMaterial.Icon.gmd_space_bar
                    )
                    .withSingleValue((int) p[item])
                    .withChangeAction(new FunctionI<Integer[]>() {
                        @Override
                        public void apply(Integer[] i) {
                            updatePattern(item, i[0]);
                        }
                    })
                    .withDialogNeutralButton(R.string.menu_delete, new Function() {
                        @Override
                        public void apply() {
                            removeFromPattern(item);
                        }
                    })
                    .create();

            container.addView(view);
        }
    }

    /**
     * Every edit to the duration array ends here. The rows are rebuilt because removals and
     * appends change how many there are, and the name row's description is refreshed to match.
     */
    private void updatePattern(long[] newValue) {
        pattern.setPattern(newValue);

        save();

        addPatternLines();
        ((TextView) rowContainer.<View>findViewById(R.id.row_name).findViewById(R.id.description))
                .setText(pattern.getPatternDescription());
    }

    /**
     * Overwrites one entry in the array from getPattern and hands the array back through the full
     * update so rows and storage follow.
     */
    private void updatePattern(int index, long newValue) {
        long[] pt = pattern.getPattern();
        pt[index] = newValue;
        updatePattern(pt);
    }

    /**
     * Removes a row while keeping the vibrate/pause alternation by always dropping two entries.
     */
    private void removeFromPattern(int index) {
        long[] pt = pattern.getPattern();
        // Deleting the first vibration also drops the pause after it. With fewer than two entries
        // the result is empty.
        if (index == 0) {
            if (pt.length >= 2) {
                updatePattern(Arrays.copyOfRange(pt, 2, pt.length));
            } else {
                updatePattern(new long[0]);
            }
        } else if (index == pt.length - 1) {
            updatePattern(Arrays.copyOfRange(pt, 0, pt.length - 2));
        } else {
            // A middle entry is dropped together with the one after it, and that following value
            // is added to the one before, so the two neighbours merge. For [100, 50, 200, 60,
            // 300], removing index 2 gives [100, 110, 300]. Removing index 1 instead gives [300,
            // 60, 300]. Inside the loop, i skips the consumed entry and j steps back so later
            // entries fill the gap.
            long[] newPattern = new long[pt.length - 2];

            int i = 0, j = i;
            for (; i < pt.length; i++, j++) {
                if (i == index) {
                    newPattern[index - 1] += pt[index + 1];
                    i++;
                    j--;
                } else {
                    newPattern[j] = pt[i];
                }
            }

            updatePattern(newPattern);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflater
        getMenuInflater().inflate(R.menu.edit_pattern, menu);
        // Save shows only for a pattern not yet stored; delete shows only for a stored one.
        menu.findItem(R.id.menu_save).setVisible(originalPattern.isEmpty());
        menu.findItem(R.id.menu_delete).setVisible(originalPattern.nonEmpty());
        MenuIcons.setIcons(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_delete) {
            // The screen is left only when PatternUtil reports the delete succeeded.
            if (PatternUtil.delete(settings, pattern)) {
                onNavigateUp();
            }
        } else if (id == R.id.menu_save) {
            // After a successful first save, the snapshot makes later edits auto-save and stops
            // the back-press prompt.
            if (PatternUtil.save(settings, pattern, originalPattern)) {
                originalPattern = Option.of(pattern.copy());
                onNavigateUp();
            }
        } else if (id == R.id.menu_test) {
            pattern.vibrate(this);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(INTENT_PATTERN, pattern);
        // A pattern that is not yet stored saves no original, so after rotation it is restored
        // from the pattern key alone.
        if (originalPattern.nonEmpty()) {
            outState.putSerializable(INTENT_ORIGINAL_PATTERN, originalPattern.get());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Persists only stored patterns; a new one is saved through the menu or the back-press dialog.
     * On success the snapshot is refreshed so the next save compares against the latest stored
     * state.
     */
    private boolean save() {
        if (originalPattern.nonEmpty() && PatternUtil.save(settings, pattern, originalPattern)) {
            originalPattern = Option.of(pattern.copy());
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The floating button helper gets the first chance at the press. If it reports handling
        // it, the activity stays.
        if (floatingButtonHelper != null && floatingButtonHelper.onBackPressed()) {
            // do nothing here.
        } else if (originalPattern.isEmpty()) {
            // Offered only for unsaved new patterns. Save leaves only if saving succeeds, the
            // neutral button leaves without saving, and cancel stays.
            new MaterialStyledDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_unsaved_pattern_title))
                    .setDescription((getString(R.string.dialog_unsaved_pattern_description)))
                    .setPositive(getString(R.string.dialog_unsaved_pattern_save), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (PatternUtil.save(settings, pattern, originalPattern)) {
                                // Calls the superclass directly so this override, and its dialog,
                                // are not run again.
                                PatternEditActivity.super.onBackPressed();
                            }
                        }
                    })
                    .setNegative(getString(android.R.string.cancel), null)
                    .setNeutral(getString(R.string.dialog_unsaved_pattern_no_save), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            PatternEditActivity.super.onBackPressed();
                        }
                    })
                    .setHeaderColor(R.color.gv_orange)
                    .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_save, this))
                    .withDialogAnimation(true)
                    .withIconAnimation(false)
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
