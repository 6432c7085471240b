/*
 * Keeps an array of integers tied to a view and redraws that view through a replaceable function
 * each time the array is set. Its Builder attaches a click listener that opens a styled dialog
 * with one number picker per current value. Each picker is bounded by the minimum and maximum at
 * its index and can be labelled by the description at its index. Pressing OK reads every picker,
 * stores the result through setValue so the view redraws, and then passes the same array to
 * onChange; Cancel stores nothing. The default redraw writes the values into the view's number
 * text, or leaves it blank when every value is zero.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.Tuple;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;

public class IntViewHelper implements ViewHelper<Integer[]> {

    private Integer[] values = new Integer[]{0};
    private final View view;

    private final FunctionI<Tuple<Integer[], View>> updateView;

    /**
     * updateView must be assigned before setValue runs, because setValue calls it at once to draw
     * the initial values.
     */
    public IntViewHelper(View view, FunctionI<Tuple<Integer[], View>> updateView, Integer... values) {
        this.updateView = updateView;
        this.view = view;
        setValue(values);
    }

    @Override
    public Integer[] getValue() {
        return values;
    }

    public int getFirstValue() {
        // Returns 0 for an empty array instead of indexing past its end.
        return values.length > 0 ? values[0] : 0;
    }

    @SuppressLint("SetTextI18n")
    public void setValue(Integer... values) {
        // Keeps the caller's array itself and redraws at once; the dialog's OK handler relies on
        // this to update the view.
        this.values = values;
        updateView.apply(new Tuple<>(values, view));
    }

    /**
     * NumberPicker whose text field pushes each parsable entry into the picker's value as it is
     * typed, so getValue reflects typed digits when OK is pressed.
     */
    private static class EditableNumberPicker extends NumberPicker {
        public EditableNumberPicker(Context context) {
            super(context);
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            initEditText(child);
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            initEditText(child);
        }

        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            super.addView(child, params);
            initEditText(child);
        }

        public void initEditText(View view) {
            if (view instanceof EditText) {
                EditText eText = (EditText) view;
                eText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // setValue here is the picker's own setter, not the helper's. Text that
                        // fails to parse, such as an empty field, is ignored and leaves the last
                        // valid value.
                        try {
                            final int num = Integer.parseInt(s.toString());
                            setValue(num);
                        } catch (NumberFormatException e) {}
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

            }
        }
    }

    public static class Builder extends ViewHelper.Builder<Integer[], IntViewHelper, Builder> {

        /**
         * Default redraw, used when withUpdateViewFunction was not called; it writes into the
         * TextView with id number inside the helper's view.
         */
        public static class UpdateViewFunction implements FunctionI<Tuple<Integer[], View>> {

            @Override
            public void apply(Tuple<Integer[], View> tuple) {
                // An empty array also counts as zero here, so having no values shows a blank
                // field.
                if (isZero(tuple.x)) {
                    setValue(tuple.y, "");
                } else {
                    setValue(tuple.y, tuple.x);
                }
            }

            public void setValue(View view, String s) {
                TextView textView = (TextView) view.findViewById(R.id.number);
                textView.setText(s);
            }

            public void setValue(View view, Integer[] values) {
                TextView textView = (TextView) view.findViewById(R.id.number);
                textView.setText(toString(values));
            }

            public boolean isZero(Integer[] values) {
                boolean zero = true;
                for (int i : values) {
                    if (i != 0) {
                        zero = false;
                        break;
                    }
                }
                return zero;
            }

            /**
             * Prefixes each value with ", " and then drops only the first character. So [3, 5]
             * becomes ", 3, 5" and then " 3, 5", with one leading space.
             */
            public String toString(Integer[] values) {
                StringBuilder builder = new StringBuilder();
                for (int i : values) {
                    builder.append(", ").append(i);
                }
                builder.delete(0, 1);
                return builder.toString();
            }
        }

        private Option<Integer> dialogTitle = Option.None();
        private Option<Integer> dialogDescription = Option.None();
        /**
         * Bounds and descriptions are matched to values by index. A shorter array leaves later
         * pickers on the defaults of 0 and 2000 and without a label.
         */
        private Integer[] minimumValue = new Integer[] {};
        private Integer[] maximumValue = new Integer[] {};
        private Integer[] descriptions = new Integer[] {};
        private Option<FunctionI<Tuple<Integer[], View>>> updateView = Option.None();

        private Option<GoogleMaterial.Icon> dialogIcon = Option.None();
        private Option<Integer> dialogColor = Option.None();

        private Option<Integer> dialogNeutralText = Option.None();
        private Option<Function> dialogNeutralFunction = Option.None();

        public final FunctionI<Tuple<Integer[], View>> defaultUpdateViewFunction = new UpdateViewFunction();

        @Override
        public IntViewHelper create() {
            setTitle();
            setDescription();

            // Falls back to the default redraw, and to an empty array when the base builder was
            // given no current value.
            final IntViewHelper viewHelper = new IntViewHelper(view, updateView.getOrElse(defaultUpdateViewFunction), value.getOrElse(new Integer[0]));

            view.setOnClickListener(new View.OnClickListener() {

                // Reading past the array's end throws ArrayIndexOutOfBoundsException, a subclass
                // of the caught exception, so a missing bound becomes None.
                private Option<Integer> get(Integer[] arr, int index) {
                    Option<Integer> option;
                    try {
                        option = Option.of(arr[index]);
                    } catch (IndexOutOfBoundsException e) {
                        option = Option.None();
                    }
                    return option;
                }

                @Override
                public void onClick(final View v) {

                    // Pickers are rebuilt from the helper's current values on every click, so
                    // reopening the dialog shows the last saved numbers.
                    Integer[] values = viewHelper.getValue();
                    final NumberPicker[] numberPickers = new NumberPicker[values.length];

                    int i;
                    for (i = 0; i < values.length; i++) {
                        numberPickers[i] = createPicker(values[i], get(minimumValue, i), get(maximumValue, i));
                    }

                    View content;

                    // A single value uses the bare picker as the dialog body. Several values are
                    // placed side by side in a horizontal LinearLayout, where the shared weight of
                    // 1 gives every column the same width.
                    if(values.length == 1) {
                        content = numberPickers[0];
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;

                        LinearLayout ll = new LinearLayout(view.getContext());
                        ll.setLayoutParams(params);
                        for (i = 0; i < values.length; i++) {
                            NumberPicker n = numberPickers[i];
                            Option<Integer> descriptionRes = descriptions.length > i ? Option.of(descriptions[i]) : Option.<Integer>None();
                            if(descriptionRes.nonEmpty()) {
                                // A described picker becomes a vertical column with its centred
                                // label above it.
                                LinearLayout pickerAndDescription = new LinearLayout(view.getContext());
                                pickerAndDescription.setOrientation(LinearLayout.VERTICAL);
                                pickerAndDescription.setLayoutParams(params);

                                TextView description= new TextView(view.getContext());
                                description.setText(descriptionRes.get());
                                description.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                                description.setGravity(Gravity.CENTER_HORIZONTAL);
                                description.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                pickerAndDescription.addView(description);
                                pickerAndDescription.addView(n);
                                ll.addView(pickerAndDescription);
                                ll.setPadding(0,50,0,0); //add some space to simulate a margin between the elements
                            } else {
                                n.setLayoutParams(params);
                                ll.addView(n);
                            }
                        }
                        content = ll;
                    }


                    final Context context = view.getContext();
                    // Title and description are read with get and have no fallback, so
                    // withDialogTitle and withDialogDescription must be set before the view is
                    // clicked. Color and icon fall back to defaults.
                    final MaterialStyledDialog.Builder dialog = new MaterialStyledDialog.Builder(context)
                            .setTitle(context.getString(dialogTitle.get()))
                            .setDescription(context.getString(dialogDescription.get()))
                            .setPositive(context.getString(android.R.string.ok), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // values is the array captured when the dialog opened, so the
                                    // result has one entry per picker, in the same order.
                                    Integer[] result = new Integer[values.length];
                                    for (int i = 0; i < values.length; i++) {
                                        result[i] = numberPickers[i].getValue();
                                    }
                                    // Stored first so the view is redrawn before onChange receives
                                    // the new array.
                                    viewHelper.setValue(result);
                                    onChange.apply(result);
                                }
                            })
                            .setNegative(context.getString(android.R.string.cancel), null)
                            .setHeaderColor(dialogColor.getOrElse(R.color.gv_blue))
                            .setIcon(MaterialIconUtil.invoke(dialogIcon.getOrElse(GoogleMaterial.Icon.gmd_plus_one), context))
                            .withDialogAnimation(true)
                            .withIconAnimation(false)
                            .setCustomView(content);


                    // withDialogNeutralButton sets text and action together, so a present text
                    // means the action is present too.
                    if (dialogNeutralText.nonEmpty()) {
                        dialog.setNeutral(context.getString(dialogNeutralText.get()), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialogNeutralFunction.get().apply();
                            }
                        });
                    }

                    //Automatically open the on-screen keyboard, and focus the first field of the Dialog
                    dialog.show().setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            numberPickers[0].setFocusableInTouchMode(true);
                            numberPickers[0].requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(numberPickers[0], 0);
                        }
                    });

                }

                // Bounds are set before the value so the value is applied against the final range.
                // With no bound given, the range is 0 to 2000.
                private NumberPicker createPicker(int value, Option<Integer> minimum, Option<Integer> maximum) {
                    final NumberPicker result = new EditableNumberPicker(view.getContext());

                    result.setMinValue(minimum.getOrElse(0));
                    result.setMaxValue(maximum.getOrElse(2000));
                    result.setValue(value);

                    return result;
                }
            });
            return viewHelper;
        }

        public Builder(View view) {
            super(view);
        }

        /**
         * Title, description and neutral text are string resource ids, resolved with getString
         * when the dialog opens.
         */
        public Builder withDialogTitle(int title) {
            this.dialogTitle = Option.of(title);
            return this;
        }
        public Builder withDialogDescription(int description) {
            this.dialogDescription = Option.of(description);
            return this;
        }
        /**
         * Sets header color and icon together; when unset they fall back to gv_blue and the
         * plus-one icon.
         */
        public Builder withDialogStyle(int color, GoogleMaterial.Icon icon) {
            this.dialogColor = Option.of(color);
            this.dialogIcon = Option.of(icon);
            return this;
        }
        public Builder withMinimumValue(Integer... min) {
            this.minimumValue = min;
            return this;
        }
        public Builder withMaximumValue(Integer... max) {
            this.maximumValue = max;
            return this;
        }
        public Builder withDescriptions(Integer... descriptions) {
            this.descriptions = descriptions;
            return this;
        }
        /**
         * Wraps one number as a one-element array, which gives a dialog with a single bare picker.
         */
        public Builder withSingleValue(int value) {
            return withCurrentValue(new Integer[]{value});
        }
        /**
         * Replaces the default redraw; the function receives the stored array and the helper's
         * view.
         */
        public Builder withUpdateViewFunction(FunctionI<Tuple<Integer[], View>> updateView) {
            this.updateView = Option.of(updateView);
            return this;
        }
        /**
         * The action runs when the neutral button is pressed.
         */
        public Builder withDialogNeutralButton(int text, Function onClick) {
            this.dialogNeutralText = Option.of(text);
            this.dialogNeutralFunction = Option.of(onClick);
            return this;
        }
    }
}
