/*
 * Shows a comma-separated summary of the chosen adapter items as its text. When its activator view
 * is clicked, it opens an AlertDialog list in single or multi choice mode. The selection lives in
 * two boolean arrays indexed like the adapter: selectionNew is the live selection the dialog
 * edits, and selectionOld is a copy taken when the dialog opens so that Cancel or Back can restore
 * it. OK redraws the summary and runs the change and close callbacks, and any change reported by
 * the adapter clears the selection. setAdapter must be called before the view is clicked or
 * refreshed, since both read the adapter.
 */
package com.talvevel.vibrationcontrol.viewhelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.FunctionO;
import com.talvevel.vibrationcontrol.util.Option;

public class PopupSpinner extends ScrollingTextView {
    private SpinnerAdapter adapter;
    AlertDialog alert;
    private boolean multiSelect = false;
    private boolean[] selectionOld;
    private boolean[] selectionNew;
    private String defaultText = "";
    private String prependText = "";
    private String postpendText = "";
    private String allText = "";
    /**
     * Defaults to the spinner itself. setActivator must be called before setAdapter, because
     * setAdapter attaches the click listener to whichever view is current.
     */
    private View activator = this;
    private Option<Integer> neutralButton = Option.None();
    private Option<FunctionI<Integer>> singleItemClickAction = Option.None();
    private Option<Function> changeAction = Option.None();
    private Option<Function> closeAction = Option.None();
    private Option<Function> neutralAction = Option.None();
    /**
     * Checked at each popup; when absent, the neutral button is shown whenever its text is set.
     */
    private Option<FunctionO<Boolean>> neutralShow = Option.None();
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup();
        }
    };

    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Resized to the adapter's new count with every item unselected.
            selectionOld = new boolean[adapter.getCount()];
            selectionNew = new boolean[adapter.getCount()];
            for (int i = 0; i < selectionNew.length; i++) {
                selectionOld[i] = false;
                selectionNew[i] = false;
            }
            refreshSpinner();
        }
    };

    public PopupSpinner(Context context) {
        super(context);
    }

    public PopupSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpinnerAdapter getAdapter() {
        return adapter;
    }

    /**
     * selection must have at least adapter.getCount() entries, and both arrays get their own
     * copies of it. The listener is removed first and put back only when the new adapter is
     * non-null, so passing null leaves clicks with no effect.
     */
    public void setAdapter(SpinnerAdapter adapter, boolean[] selection) {
        SpinnerAdapter oldAdapter = this.adapter;
        activator.setOnClickListener(null);
        this.adapter = adapter;
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            selectionOld = new boolean[adapter.getCount()];
            selectionNew = new boolean[adapter.getCount()];
            for (int i = 0; i < selectionNew.length; i++) {
                selectionOld[i] = selection[i];
                selectionNew[i] = selection[i];
            }
            activator.setOnClickListener(onClickListener);
            refreshSpinner();
        }
    }

    public boolean[] getSelected() {
        // Returns the live array itself, so writes by the caller change the selection without
        // redrawing the text.
        return this.selectionNew;
    }

    public int getFirstSelectedIndex() {
        // Returns -1 when nothing is selected, which the single-choice dialog takes as no checked
        // item.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (selectionNew[i]) {
                return i;
            }
        }
        return -1;
    }

    public void setSelected(boolean[] selected) {
        // A length mismatch is ignored silently; on a match the caller's array itself is kept and
        // the text is redrawn.
        if (this.selectionNew.length == selected.length) {
            this.selectionNew = selected;
            refreshSpinner();
        }
    }

    private void popup() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] choices = new String[adapter.getCount()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = adapter.getItem(i).toString();
        }
        // The snapshot is taken on each open, so Cancel restores what was selected just before
        // this dialog, not what setAdapter set.
        for (int i = 0; i < selectionNew.length; i++) {
            selectionOld[i] = selectionNew[i];
        }

        if (multiSelect) {
            // The dialog is given selectionNew itself as its checked state, and the listener
            // writes each toggle into that same array.
            builder.setMultiChoiceItems(choices, selectionNew, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selectionNew[which] = isChecked;
                }
            });
        } else {
            builder.setSingleChoiceItems(choices, getFirstSelectedIndex(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each tap replaces the array with one holding only that index; for example,
                    // tapping 2 of 4 gives [false, false, true, false]. The tap action runs right
                    // away, before OK.
                    selectionNew = new boolean[adapter.getCount()];
                    selectionNew[which] = true;

                    if (singleItemClickAction.nonEmpty()) {
                        singleItemClickAction.get().apply(which);
                    }
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selectionNew.length; i++) {
                    selectionNew[i] = selectionOld[i];
                }
                if (closeAction.nonEmpty()) {
                    closeAction.get().apply();
                }
                dialog.dismiss();
            }
        });
        // Back or a touch outside the dialog undoes the toggles, as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (int i = 0; i < selectionNew.length; i++) {
                    selectionNew[i] = selectionOld[i];
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The summary is redrawn before the change action runs, so that action sees the
                // new text and selection.
                refreshSpinner();
                if (changeAction.nonEmpty()) {
                    changeAction.get().apply();
                }
                if (closeAction.nonEmpty()) {
                    closeAction.get().apply();
                }
                dialog.dismiss();
            }
        });

        if (neutralButton.nonEmpty() && (neutralShow.isEmpty() || neutralShow.get().apply())) {
            builder.setNeutralButton(neutralButton.get(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutralAction.nonEmpty()) {
                        neutralAction.get().apply();
                    }
                    if (closeAction.nonEmpty()) {
                        closeAction.get().apply();
                    }
                }
            });
        }

        // show() returns the dialog, so the dismiss listener is attached after it is visible; it
        // runs the close action whenever that dialog is dismissed.
        alert = builder.show();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeAction.nonEmpty()) {
                    closeAction.get().apply();
                }
            }
        });
    }

    public void close() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    private void refreshSpinner() {
        StringBuilder builder = new StringBuilder();
        int selectionCount = 0;
        // Example with items A, B and C, where A and C are selected: the loop builds "A, C, ", and
        // the last two characters are cut to give "A, C".
        for (int i = 0; i < adapter.getCount(); i++) {
            if (selectionNew[i]) {
                builder.append(adapter.getItem(i).toString());
                builder.append(", ");
                selectionCount++;
            }
        }

        String spinnerText;
        // No selection shows defaultText and a full selection shows allText; an empty adapter
        // takes the first branch.
        if (selectionCount == 0) {
            spinnerText = defaultText;
        } else if (selectionCount == adapter.getCount()) {
            spinnerText = allText;
        } else {
            spinnerText = builder.toString();
            if (spinnerText.length() > 2) {
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
            }
        }
        setText(prependText + spinnerText + postpendText);
    }

    /**
     * These text setters do not redraw. They take effect on the next refresh, which happens on
     * setAdapter, setSelected, a data change or OK.
     */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setPrependText(String prependText) {
        this.prependText = prependText;
    }

    public void setPostpendText(String postpendText) {
        this.postpendText = postpendText;
    }

    public void setAllText(String allText) {
        this.allText = allText;
    }

    /**
     * Leaves any visibility predicate set earlier in place.
     */
    public void setNeutralButton(int text, Function action) {
        this.neutralButton = Option.of(text);
        this.neutralAction = Option.of(action);
    }

    public void setNeutralButton(int text, Function action, Option<FunctionO<Boolean>> show) {
        this.neutralButton = Option.of(text);
        this.neutralAction = Option.of(action);
        this.neutralShow = show;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setActivator(View activator) {
        this.activator = activator;
    }

    /**
     * Opens the dialog from code; the listener ignores the view it is passed.
     */
    public void activate() {
        if (this.activator != null) {
            onClickListener.onClick(this.activator);
        }
    }

    /**
     * Runs on each tap in single-choice mode with the tapped index, before the dialog is
     * confirmed.
     */
    public void setSingleItemClickAction(FunctionI<Integer> action) {
        singleItemClickAction = Option.of(action);
    }
    public void setChangeAction(Function action) {
        changeAction = Option.of(action);
    }
    /**
     * Run by the OK, Cancel and neutral buttons, and also by the dismiss listener.
     */
    public void setOnCloseAction(Function action) {
        closeAction = Option.of(action);
    }
}
