// Stand-in for MaterialStyledDialogs (com.github.javiersantos), which no registry here serves: the Builder members
// this app calls. The dialog itself is a material-dialogs MaterialDialog; its body, made in code, is a header strip
// in the header colour with the icon, then the title, the description and the custom view.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public final class MaterialStyledDialog {

    private MaterialStyledDialog() {
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence description;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private MaterialDialog.SingleButtonCallback positiveCallback;
        private MaterialDialog.SingleButtonCallback negativeCallback;
        private MaterialDialog.SingleButtonCallback neutralCallback;
        @ColorRes
        private int headerColor;
        private Drawable icon;
        private boolean dialogAnimation;
        private boolean iconAnimation;
        private boolean cancelable = true;
        private View customView;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int title) {
            return setTitle(context.getText(title));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(@StringRes int description) {
            return setDescription(context.getText(description));
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(@StringRes int text) {
            positiveText = context.getText(text);
            return this;
        }

        public Builder setNegativeText(@StringRes int text) {
            negativeText = context.getText(text);
            return this;
        }

        public Builder setNeutralText(@StringRes int text) {
            neutralText = context.getText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            negativeCallback = callback;
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            neutralCallback = callback;
            return this;
        }

        public Builder setPositive(String text, MaterialDialog.SingleButtonCallback callback) {
            positiveText = text;
            return onPositive(callback);
        }

        public Builder setNegative(String text, MaterialDialog.SingleButtonCallback callback) {
            negativeText = text;
            return onNegative(callback);
        }

        public Builder setNeutral(String text, MaterialDialog.SingleButtonCallback callback) {
            neutralText = text;
            return onNeutral(callback);
        }

        public Builder setHeaderColor(@ColorRes int color) {
            headerColor = color;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder withDialogAnimation(boolean animate) {
            dialogAnimation = animate;
            return this;
        }

        public Builder withIconAnimation(boolean animate) {
            iconAnimation = animate;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * Builds the dialog and shows it; returns the shown dialog.
         */
        public MaterialDialog show() {
            // The library's show() returns its own MaterialStyledDialog, but this stub returns a
            // plain material-dialogs MaterialDialog, built and shown in the same call.
            ImageView iconView = new ImageView(context);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .customView(body(iconView), customView == null)
                    .cancelable(cancelable)
                    .onPositive(positiveCallback)
                    .onNegative(negativeCallback)
                    .onNeutral(neutralCallback);
            if (positiveText != null) builder.positiveText(positiveText);
            if (negativeText != null) builder.negativeText(negativeText);
            if (neutralText != null) builder.neutralText(neutralText);

            MaterialDialog dialog = builder.build();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(dialogAnimation ? android.R.style.Animation_Dialog : 0);
            }
            if (iconAnimation) {
                iconView.setScaleX(0f);
                iconView.setScaleY(0f);
                iconView.animate().scaleX(1f).scaleY(1f).setStartDelay(150).setDuration(300);
            }
            dialog.show();
            return dialog;
        }

        private View body(ImageView iconView) {
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(context);
            if (headerColor != 0) {
                header.setBackgroundColor(ContextCompat.getColor(context, headerColor));
            }
            iconView.setImageDrawable(icon);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            header.addView(iconView, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
            body.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));

            if (!TextUtils.isEmpty(title)) {
                TextView titleView = text(title, 20);
                titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
                body.addView(titleView);
            }
            if (!TextUtils.isEmpty(description)) {
                body.addView(text(description, 16));
            }
            if (customView != null) {
                FrameLayout frame = new FrameLayout(context);
                frame.setPadding(dp(24), dp(8), dp(24), 0);
                frame.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                body.addView(frame);
            }
            return body;
        }

        private TextView text(CharSequence text, int sizeSp) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            view.setPadding(dp(24), dp(16), dp(24), 0);
            return view;
        }

        private int dp(int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
