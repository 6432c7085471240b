/*
 * Main screen that lists the configured event handlers, built on the refreshing list base with
 * items loaded in the background on every resume. onCreate creates settings before the base class
 * builds the adapter, then sets up crash logging, evolutions, the drawer, the floating button, a
 * reload broadcast and the changelog. onResume may restart the activity, requests the runtime
 * permissions the current handlers need once per instance, and updates the handlers before the
 * base class reloads the list. When permissions are denied, the dependent handler features are
 * disabled or removed, and an adapter observer keeps the floating button in step with the handler
 * list.
 */
package com.talvevel.vibrationcontrol.view.main;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.adapter.HandlerAdapter;
import com.talvevel.vibrationcontrol.event.handler.AppsEventHandler;
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler;
import com.talvevel.vibrationcontrol.event.handler.EventHandlers;
import com.talvevel.vibrationcontrol.event.handler.PhoneRingingEventHandler;
import com.talvevel.vibrationcontrol.event.handler.WhatsAppEventHandler;
import com.talvevel.vibrationcontrol.services.GoodVibrationsNotificationListenerService;
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.storage.evolutions.EvolutionRunner;
import com.talvevel.vibrationcontrol.util.Changelog;
import com.talvevel.vibrationcontrol.util.CrashLogging;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.MenuIcons;
import com.talvevel.vibrationcontrol.util.Permissions;
import com.talvevel.vibrationcontrol.util.Toast;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial;
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials;
import com.talvevel.vibrationcontrol.view.list.AbstractRefreshingListActivity;
import com.talvevel.vibrationcontrol.view.wizard.WizardActivity;
import com.talvevel.vibrationcontrol.viewhelpers.DrawerHelper;

import java.util.List;

public class MainActivity extends AbstractRefreshingListActivity<DisplayableHandler, HandlerAdapter> {

    /**
     * Request code for the combined permission request; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int PERMISSION_RESULT = 23;

    /**
     * Makes the tutorial start only once per instance, even though onItemsLoaded runs after every
     * load.
     */
    private boolean tutorial = false;
    private MainEventHandlerFloatingButtonHelper floatingButtonHelper;
    private Changelog.State changelog;
    private DrawerHelper drawer;
    /**
     * Set through reloadOnResume(); the next onResume then starts a new instance and finishes this
     * one.
     */
    private boolean reloadOnResume;
    private boolean permissionsRequested;
    private Settings settings;
    private EventHandlers eventHandlers;

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected HandlerAdapter createAdapter() {
        HandlerAdapter result = new HandlerAdapter(this, settings);
        // Registered on each new adapter, because rebuild replaces the adapter every time.
        result.registerAdapterDataObserver(adapterUpdatedListener);

        return result;
    }

    @Override
    protected List<DisplayableHandler> getItems() {
        return eventHandlers.getHandlersForDisplay();
    }

    @Override
    protected boolean getItemUpdateRequired() {
        // True makes the base class read the handlers in the background on each resume and swipe.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, whose rebuild calls createAdapter, which needs
        // settings. eventHandlers is still null at that point, which works only because populate
        // is false, so getItems is not called.
        settings = new Settings(this);

        super.onCreate(savedInstanceState);

        CrashLogging.init(settings);
        EvolutionRunner.run(settings);

        // The callback closes the floating button; it runs later, after floatingButtonHelper has
        // been assigned below.
        drawer = new DrawerHelper(this, savedInstanceState, toolbar, new Function() {
            @Override
            public void apply() {
                floatingButtonHelper.close();
            }
        });

        floatingButtonHelper = new MainEventHandlerFloatingButtonHelper(this);

        LocalBroadcast.invoke(settings.getContext(), LocalBroadcast.RELOAD_REQUIRED);

        eventHandlers = new EventHandlers(settings);
        // The changelog dialog is told whether any handlers exist.
        changelog = Changelog.dialog(settings, !eventHandlers.isEmpty());
    }

    @Override
    protected void onResume() {
        // Starts a new instance and finishes this one; the rest of this method still runs, but the
        // permission request is skipped.
        if (reloadOnResume) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Asks only once per activity instance, and only for permissions the current handlers
        // need; storage is requested for either ringtones or logging. A restarting instance leaves
        // the request to the new one.
        if (!permissionsRequested && !reloadOnResume) {
            Permissions.requestBuilder(this)
                    .with(Manifest.permission.READ_PHONE_STATE, eventHandlers.hasPhoneRingingEventHandler() || eventHandlers.hasInCallPatterns())
                    .with(Manifest.permission.READ_CONTACTS, eventHandlers.hasContactPatterns())
                    .with(Manifest.permission.READ_EXTERNAL_STORAGE, eventHandlers.hasRingtone())
                    .with(Manifest.permission.READ_EXTERNAL_STORAGE, eventHandlers.hasLoggingEnabled())
                    .with(Manifest.permission.WRITE_EXTERNAL_STORAGE, eventHandlers.hasLoggingEnabled())
                    .request(PERMISSION_RESULT)
            ;

            permissionsRequested = true;
        }

        // Updating the handlers before super.onResume means the background load started there
        // reads their current state.
        eventHandlers.update();
        super.onResume();

        // The notification listener check waits until the changelog is closed.
        changelog.onClosed(new Function() {
            @Override
            public void apply() {
                GoodVibrationsNotificationListenerService.checkActivated(settings, MainActivity.this);
            }
        });
    }

    @Override
    protected void onItemsLoaded() {
        if(!tutorial) {
            Tutorials.init(settings, new Function() {
                @Override
                public void apply() {
                    // Runs the floating button tutorials and then the drawer tutorial, after a 500
                    // ms delay.
                    new Tutorial.Sequence()
                            .plus(floatingButtonHelper.tutorials(settings))
                            .plus(drawer.tutorial())
                            .delayed(MainActivity.this, 500);
                }
            });

            tutorial = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer adds its state to the bundle before the base class saves it.
        super.onSaveInstanceState(drawer.onSaveInstanceState(outState));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem checkable = menu.findItem(R.id.menu_toggle_main_show_sub_handlers);
        checkable.setChecked(settings.getBoolean(R.string.setting_main_show_sub_patterns, true));

        MenuIcons.setIcons(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(this, WizardActivity.class));
                break;

            case R.id.menu_toggle_main_show_sub_handlers:
                // The checked state is flipped by hand and passed to the adapter to show or hide
                // the sub-handler icons.
                boolean checked = !item.isChecked();
                item.setChecked(checked);

                mAdapter.displaySubHandlerIcons(checked);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The floating button gets the back press first, and the activity handles it only when the
        // button does not use it.
        if(floatingButtonHelper == null || !floatingButtonHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == PERMISSION_RESULT) {
            // Creates the handlers if they are missing so the checks below can run.
            if(eventHandlers == null) {
                eventHandlers = new EventHandlers(settings);
            }

            Permissions.Result result = Permissions.result(settings, permissions, grantResults);

            // For example, denying phone state while a phone ringing handler exists disables that
            // handler and shows a message.
            if(!result.grants(Manifest.permission.READ_PHONE_STATE) && eventHandlers.hasPhoneRingingEventHandler()) {
                PhoneRingingEventHandler.Companion.disable(this.settings);

                Toast.show(MainActivity.this, R.string.permissions_phone_denied_handler);
            }

            // Without phone state, the in-call patterns are removed from the phone, apps and
            // WhatsApp handlers.
            if(!result.grants(Manifest.permission.READ_PHONE_STATE) && eventHandlers.hasInCallPatterns()) {
                PhoneRingingEventHandler.removeInCallPattern(this.settings);
                AppsEventHandler.removeInCallPattern(this.settings);
                WhatsAppEventHandler.removeInCallPattern(this.settings);

                Toast.show(MainActivity.this, R.string.permissions_phone_denied_in_call_pattern);
            }

            // Without storage, ringtones are removed from all three handler types so none is left
            // pointing at unreadable files.
            if(!result.grants(Manifest.permission.READ_EXTERNAL_STORAGE) && eventHandlers.hasRingtone()) {
                PhoneRingingEventHandler.removeRingtone(this.settings);
                AppsEventHandler.removeRingtone(this.settings);
                WhatsAppEventHandler.removeRingtone(this.settings);

                Toast.show(MainActivity.this, R.string.permissions_ringtone_storage);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void reloadOnResume() {
        reloadOnResume = true;
    }

    /**
     * Runs on each full adapter change; it updates the floating button's phone-handler state and
     * opens the button when no handlers exist.
     */
    private RecyclerView.AdapterDataObserver adapterUpdatedListener = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if(floatingButtonHelper != null) {
                floatingButtonHelper.setPhoneHandlerExists(eventHandlers.hasPhoneRingingEventHandler());
            }

            if(eventHandlers != null && eventHandlers.isEmpty()) {
                floatingButtonHelper.open();
            }
        }
    };
}
