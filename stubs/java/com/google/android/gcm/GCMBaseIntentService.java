// Stand-in for the GCM client library: the base of the app's GCM service. It turns the
// REGISTRATION and RECEIVE intents that GCMBroadcastReceiver hands over into callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Called for SERVICE_NOT_AVAILABLE; returning true asks for the registration again.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * The library also handles its own retry intents and releases a wake lock here; this stub
     * ignores every other action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        }
    }

    /**
     * A new registration id is stored before onRegistered; an unregistration clears the stored
     * id and passes the old one to onUnregistered.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (intent.getStringExtra("unregistered") != null) {
            String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldRegistrationId);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            if (onRecoverableError(context, error)) {
                // The library instead schedules the retry with an alarm after an exponential
                // backoff; here register is called at once.
                GCMRegistrar.register(context, senderIds);
            }
        } else if (error != null) {
            onError(context, error);
        }
    }
}
