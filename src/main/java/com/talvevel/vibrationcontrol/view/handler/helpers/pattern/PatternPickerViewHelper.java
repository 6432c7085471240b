/*
 * Turns a PopupSpinner into a single-choice picker of vibration patterns. Builder.create loads the
 * patterns from PatternUtil, puts the current value at the front if the list lacks it, marks it
 * selected, and wires the spinner: choosing an item plays its pattern once through the system
 * Vibrator, closing cancels the vibration, and each change passes the new selection to onChange.
 * getValue and setValue convert between the spinner's boolean selection array and an
 * Option<Pattern>, using the adapter's list as the index map. A neutral button can be added with
 * either a plain action or one that receives the helper itself.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.pattern;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.pattern.Pattern;
import com.talvevel.vibrationcontrol.pattern.PatternUtil;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.FunctionO;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.OptionKt;
import com.talvevel.vibrationcontrol.viewhelpers.PopupSpinner;
import com.talvevel.vibrationcontrol.viewhelpers.ViewHelper;

import java.util.ArrayList;

public class PatternPickerViewHelper implements ViewHelper<Option<Pattern>> {
    private final PopupSpinner picker;
    private final PatternSpinnerAdapter adapter;

    private PatternPickerViewHelper(PopupSpinner picker, PatternSpinnerAdapter adapter) {
        this.picker = picker;
        this.adapter = adapter;
    }

    @Override
    public Option<Pattern> getValue() {
        // A negative index means nothing is selected, which maps to None.
        int selectedIndex = picker.getFirstSelectedIndex();
        return (selectedIndex >= 0) ?
                Option.of(adapter.getItem(selectedIndex)) :
                Option.<Pattern>None();
    }

    /**
     * The value must be a pattern held by the adapter, since its list index marks the one true
     * slot; None clears the selection.
     */
    public void setValue(Option<Pattern> value) {
        boolean[] enabled = new boolean[adapter.getCount()];
        if (value.nonEmpty())
            enabled[adapter.patterns.indexOf(value.get())] = true;

        picker.setSelected(enabled);
    }

    public void activate() {
        picker.activate();
    }

    private static class PatternSpinnerAdapter extends ArrayAdapter<Pattern> implements SpinnerAdapter {
        Context context;
        ArrayList<Pattern> patterns;

        public PatternSpinnerAdapter(ArrayList<Pattern> patterns, Context context) {
            // The simple spinner item layout serves the collapsed view, while getDropDownView
            // below builds each list row.
            super(context, android.R.layout.simple_spinner_item, patterns);

            this.context = context;
            this.patterns = patterns;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each call and convertView is not reused; the pattern's
            // toString gives the text, with 15 pixels of padding above and below.
            TextView text = (TextView) View.inflate(context, android.R.layout.simple_spinner_dropdown_item, null);
            text.setText(getItem(position).toString());
            text.setPadding(0, 15, 0, 15);

            return text;
        }
    }

    public static class Builder extends ViewHelper.Builder<Option<Pattern>, PatternPickerViewHelper, PatternPickerViewHelper.Builder> {
        private Settings settings;

        /**
         * Each withNeutralButton overload fills either the plain action or the helper-taking
         * action; only the second sets the show predicate.
         */
        private Option<Integer> neutralButtonText = Option.None();
        private Option<Function> neutralButtonAction = Option.None();
        private Option<FunctionO<Boolean>> neutralButtonShow = Option.None();

        private Option<FunctionI<PatternPickerViewHelper>> neutralButtonActionI = Option.None();

        /**
         * String resource ids; create adds a trailing space to each before handing it to the
         * spinner.
         */
        private Option<Integer> prependText = Option.None();
        private Option<Integer> postpendText = Option.None();

        public Builder(Settings settings, View view) {
            super(view);
            this.settings = settings;
        }

        public Builder withPrependText(int prependText) {
            this.prependText = Option.of(prependText);
            return this;
        }

        public Builder withPostpendText(int postpendText) {
            this.postpendText = Option.of(postpendText);
            return this;
        }

        public Builder withNeutralButton(int text, Function action) {
            this.neutralButtonText = Option.of(text);
            neutralButtonAction = Option.of(action);
            return this;
        }

        public Builder withNeutralButton(int text, FunctionO<Boolean> show, final FunctionI<PatternPickerViewHelper> action) {
            this.neutralButtonText = Option.of(text);
            neutralButtonActionI = Option.of(action);
            neutralButtonShow = Option.of(show);
            return this;
        }

        /**
         * Creates the view helper for the requested configuration.
         *
         * @return the view helper to manage the view for the configuration.
         */
        @Override
        @SuppressWarnings("unchecked")
        public PatternPickerViewHelper create() {
            // Runs first so the row's title is set before the spinner is configured.
            setTitle();

            final Vibrator vibrator = (Vibrator)settings.getContext().getSystemService(Context.VIBRATOR_SERVICE);

            ArrayList<Pattern> patternList = new ArrayList<>(PatternUtil.getPatterns(settings));
            // The builder's value is flattened into a single Option; the raw type makes get return
            // Object, hence the casts below.
            Option currentValue = OptionKt.flatten(value);

            // A current pattern missing from the list is added at the front so it can still be
            // shown selected, e.g. [A, B] with current C becomes [C, A, B] with index 0 marked.
            if (currentValue.nonEmpty() && !patternList.contains(currentValue.get())) {
                patternList.add(0, (Pattern)currentValue.get());
            }

            final PatternSpinnerAdapter adapter = new PatternSpinnerAdapter(patternList, settings.getContext());
            PopupSpinner picker = view.findViewById(R.id.popup_spinner);

            boolean[] enabled = new boolean[adapter.getCount()];
            if (currentValue.nonEmpty())
                enabled[patternList.indexOf(currentValue.get())] = true;

            picker.setActivator(view);
            picker.setMultiSelect(false);

            if (prependText.nonEmpty()) {
                picker.setPrependText(view.getContext().getString(prependText.get()) + " ");
            }
            if (postpendText.nonEmpty()) {
                picker.setPostpendText(view.getContext().getString(postpendText.get()) + " ");
            }
            // The builder's description, when given, becomes the spinner's default text.
            if (getDescription(view.getContext()).nonEmpty()) {
                picker.setDefaultText(getDescription(view.getContext()).get());
            }

            picker.setAdapter(adapter, enabled);
            picker.setSingleItemClickAction(new FunctionI<Integer>() {
                @Override
                public void apply(Integer chosenIndex) {
                    // A repeat index of -1 makes the vibrator play the pattern once instead of
                    // looping.
                    vibrator.vibrate(adapter.getItem(chosenIndex).getCompletePattern(), -1);
                }
            });

            picker.setOnCloseAction(new Function() {
                @Override
                public void apply() {
                    // Stops any pattern still playing when the popup closes.
                    vibrator.cancel();
                }
            });

            // The helper must exist before the change action is set, because that action reads the
            // selection through result.getValue.
            final PatternPickerViewHelper result = new PatternPickerViewHelper(picker, adapter);
            result.picker.setChangeAction(new Function() {
                @Override
                public void apply() {
                    onChange.apply(result.getValue());
                }
            });

            // The plain action wins when both kinds are set; with text but no action, no neutral
            // button is added.
            if (neutralButtonText.nonEmpty() && neutralButtonAction.nonEmpty()) {
                picker.setNeutralButton(neutralButtonText.get(), neutralButtonAction.get(), neutralButtonShow);
            } else if (neutralButtonText.nonEmpty() && neutralButtonActionI.nonEmpty()) {
                picker.setNeutralButton(neutralButtonText.get(), new Function() {
                    @Override
                    public void apply() {
                        // Passing the helper lets the action read or replace the selection.
                        neutralButtonActionI.get().apply(result);
                    }
                }, neutralButtonShow);
            }

            return result;
        }
    }
}
