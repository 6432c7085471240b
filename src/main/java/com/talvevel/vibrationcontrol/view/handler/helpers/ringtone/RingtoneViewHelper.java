/*
 * Shows the title of the selected ringtone in a text view, opens the system ringtone picker when
 * the row is tapped, and passes each new pick to a change callback. The Builder creates the helper
 * from its description text, flattened value and description view, then attaches a click listener
 * that calls pickRingtone. If the storage permission request does not succeed at once, pickOnGrant
 * is set so that onPermissionGranted reopens the picker once the grant arrives. The host activity
 * must forward onActivityResult and the permission callbacks here, because the pick result and the
 * grant both come back through the activity.
 */
package com.talvevel.vibrationcontrol.view.handler.helpers.ringtone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.FunctionIO;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.OptionKt;
import com.talvevel.vibrationcontrol.util.Permissions;
import com.talvevel.vibrationcontrol.util.Toast;
import com.talvevel.vibrationcontrol.viewhelpers.ViewHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RingtoneViewHelper implements ViewHelper<Option<Uri>>, Permissions.NeedsPermissions {

    /**
     * Request code that marks the picker's result; onActivityResult ignores results with any other
     * code.
     */
    private static final int RINGTONE_PICKER_RESULT = 2387;

    /**
     * Storage permission request code; onRequestPermissionsResult handles only this code.
     */
    public static final int READ_STORAGE_PERMISSION = 759;

    /**
     * Used both for the picker's list and for looking up the device default, so it must be set
     * before the row is tapped.
     */
    public int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
    /**
     * Shown when the selection does not resolve to a ringtone; if this is empty too, the view
     * keeps its current text.
     */
    private final Option<String> noneText;
    /**
     * Current selection; empty means none, and it is replaced only by a successful pick.
     */
    private Option<Uri> ringtone;
    private final Activity activity;
    private final FunctionI<Option<Uri>> onChange;
    private final TextView view;

    // Set while a tap on the row waits for the storage grant
    private boolean pickOnGrant = false;

    private RingtoneViewHelper(Option<String> noneText, Option<Uri> ringtone, Activity activity, TextView view, FunctionI<Option<Uri>> onChange) {
        this.noneText = noneText;
        this.ringtone = ringtone;
        this.activity = activity;
        this.onChange = onChange;
        this.view = view;

        getRingtoneDataAndSetText();
    }

    /**
     * Resolves the URI to a Ringtone through RingtoneManager and shows its title; otherwise falls
     * back to noneText.
     */
    private void getRingtoneDataAndSetText() {
        Option<Ringtone> ringtoneData = this.ringtone.flatMap(new FunctionIO<Uri, Option<Ringtone>>() {
            @Override
            public Option<Ringtone> apply(Uri uri) {
                return Option.of(RingtoneManager.getRingtone(activity, uri));
            }
        });

        if (ringtoneData.nonEmpty()) {
            view.setText(ringtoneData.get().getTitle(activity));
        } else if (noneText.nonEmpty()) {
            view.setText(noneText.get());
        }
    }

    /**
     * A true result from the permission call opens the picker, preselecting the current ringtone
     * or else the device default for ringtoneType, with silent and default entries offered. A
     * SecurityException asks for storage again but leaves pickOnGrant unset, so that grant does
     * not reopen the picker.
     */
    private void pickRingtone() {
        if(Permissions.requestPermission(activity, READ_STORAGE_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
            try {
                Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(activity, ringtoneType);
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone.orElse(defaultRingtone).getNullable());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                activity.startActivityForResult(intent, RINGTONE_PICKER_RESULT);
            } catch (SecurityException sx) {
                Permissions.requestPermission(activity, READ_STORAGE_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        } else {
            // The grant is still pending; onPermissionGranted reopens the picker when it arrives.
            pickOnGrant = true;
        }
    }

    @Override
    public Option<Uri> getValue() {
        return ringtone;
    }

    /**
     * Uses only OK results with data for the picker's code, so a cancel keeps the old selection.
     * The order matters: store the pick, probe access, refresh the text, and only then notify, so
     * the listener sees the new value with the text already updated.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_PICKER_RESULT && resultCode == Activity.RESULT_OK && data != null) {
            ringtone = Option.of((Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
            testRingtoneAccess();
            getRingtoneDataAndSetText();

            onChange.apply(ringtone);
        }
    }

    @Deprecated
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code is ignored here.
        if(requestCode == READ_STORAGE_PERMISSION) {
            Permissions.Result result = Permissions.result(new Settings(activity), permissions, grantResults);

            if(result.grants(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                onPermissionGranted();
            } else {
                onPermissionDenied();
            }
        }
    }

    @Override
    @NotNull
    public Set<String> permissions() {
        // Storage is needed only while a ringtone is selected; with no selection the set is empty.
        if(ringtone.nonEmpty()) {
            return Collections.singleton(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public void onPermissionGranted() {
        if (pickOnGrant) {
            // Cleared before retrying so that a grant without a pending tap does nothing, and
            // pickRingtone sets it again if the permission is still pending.
            pickOnGrant = false;
            pickRingtone();
        }
    }

    @Override
    public void onPermissionDenied() {
        // Clearing the flag means a later grant will not open the picker without a new tap.
        pickOnGrant = false;
        Toast.show(activity, R.string.permissions_ringtone_storage);
    }

    @Override
    public void onPermissionsResult(@NotNull Permissions.Result result) {
        if(result.grants(permissions())) {
            onPermissionGranted();
        } else {
            onPermissionDenied();
        }
    }

    /**
     * Checks that the picked URI can be opened by preparing a MediaPlayer on the notification
     * stream. An IOException or SecurityException leads to a storage request, and the player is
     * released in every case.
     */
    private void testRingtoneAccess() {
        if(ringtone.nonEmpty()) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mp.setDataSource(activity, ringtone.get());
                mp.prepare();
            } catch (IOException e) {
                Permissions.requestPermission(activity, READ_STORAGE_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            } catch (SecurityException sx) {
                Permissions.requestPermission(activity, READ_STORAGE_PERMISSION, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            } finally {
                mp.release();
            }
        }
    }

    public static class Builder extends ViewHelper.Builder<Option<Uri>, RingtoneViewHelper, Builder> {
        private final Activity activity;

        public Builder(Activity activity, View viewHolder) {
            super(viewHolder);

            this.activity = activity;
        }

        /**
         * The whole row view, not just the description view, gets the click listener that opens
         * the picker.
         */
        @Override
        public RingtoneViewHelper create() {
            setTitle();

            final RingtoneViewHelper result = new RingtoneViewHelper(
                    getDescription(this.view.getContext()),
                    OptionKt.flatten(value),
                    activity,
                    getDescriptionView(),
                    onChange
            );

            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    result.pickRingtone();
                }
            });

            return result;
        }
    }
}
