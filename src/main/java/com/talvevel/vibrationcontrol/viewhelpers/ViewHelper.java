/*
 * Defines a helper that exposes a row's current value, plus a fluent Builder that collects a
 * title, a description, a starting value and change actions before create builds the helper. Each
 * subclass of Builder names itself as This, so every with-method returns the concrete builder for
 * chaining. Their create calls setTitle and setDescription and wires view listeners to onChange.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.FunctionIO;
import com.talvevel.vibrationcontrol.util.Option;

public interface ViewHelper<Value> {

    public Value getValue();

    /**
     * This must be the subclass itself, because each with-method casts this to it unchecked.
     */
    public abstract class Builder<Value, VH extends  ViewHelper<Value>, This extends Builder<Value, VH, This>> {

        private Option<Integer> title = Option.None();
        private Option<Integer> descriptionRes = Option.None();
        private Option<String> description = Option.None();
        /**
         * Empty unless withCurrentValue was called, so subclasses choose their own fallback.
         */
        protected Option<Value> value = Option.None();
        // calls both of the change actions below
        protected FunctionI<Value> onChange;
        private Option<FunctionI<Value>> actualOnChangeI = Option.None();
        private Option<Function> actualOnChange = Option.None();
        protected final View view;


        protected Builder(View view) {
            this.view = view;
            // Building onChange here means it is never null, even when no change action is set.
            updateOnChangeFunction();
        }


        public This withTitle(int title) {
            this.title = Option.of(title);
            return (This) this;
        }

        public This withDescription(int description) {
            this.descriptionRes = Option.of(description);
            return (This) this;
        }

        public This withDescription(String description) {
            this.description = Option.of(description);
            return (This) this;
        }

        public This withCurrentValue(Value value) {
            this.value = Option.of(value);
            return (This) this;
        }

        public This withChangeAction(FunctionI<Value> f) {
            this.actualOnChangeI = Option.of(f);
            updateOnChangeFunction();
            return (This) this;
        }

        public This withChangeAction(Function f) {
            this.actualOnChange = Option.of(f);
            updateOnChangeFunction();
            return (This) this;
        }

        protected void setTitle() {
            if (title.nonEmpty()) {
                getTitleView().setText(title.get());
            }
        }

        protected Option<String> getDescription(final Context context) {
            // An explicit string takes precedence; otherwise the resource id is resolved through
            // the context, and with neither the result is empty.
            return description.orElse(descriptionRes.map(new FunctionIO<Integer, String>() {
                @Override
                public String apply(Integer res) {
                    return context.getString(res);
                }
            }));
        }

        protected void setDescription() {
            descriptionRes.forEach(new FunctionI<Integer>() {
                @Override
                public void apply(Integer description) {
                    getDescriptionView().setText(description);
                }
            });
            // Runs after the resource text, so when both were given the string wins.
            description.forEach(new FunctionI<String>() {
                @Override
                public void apply(String description) {
                    getDescriptionView().setText(description);
                }
            });
        }

        private TextView getTitleView() {
            return ((TextView) view.findViewById(R.id.title));
        }

        protected TextView getDescriptionView() {
            return ((TextView) view.findViewById(R.id.description));
        }

        /**
         * Replaces onChange with a new function each time a change action is set; the listeners
         * read the onChange field when they fire, so they see the latest one.
         */
        private void updateOnChangeFunction() {
            this.onChange = new FunctionI<Value>() {
                // snapshot of the change actions at the time of this update
                private Option<FunctionI<Value>> onChangeI = actualOnChangeI;
                private Option<Function> onChange = actualOnChange;

                @Override
                public void apply(Value value) {
                    // The no-argument action runs before the one that receives the value.
                    if (onChange.nonEmpty())
                        onChange.get().apply();
                    if (onChangeI.nonEmpty())
                        onChangeI.get().apply(value);
                }
            };
        }

        public abstract VH create();


    }
}
