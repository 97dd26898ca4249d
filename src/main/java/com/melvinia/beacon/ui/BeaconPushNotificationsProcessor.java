/*
 * Routes push-message data: maps recognized as Beacon notifications initialize the dependency
 * container with its default configuration, then go to a lazily injected handler whose boolean
 * result is returned; any other map is logged and refused with false.
 */
package com.melvinia.beacon.ui;

import sdk.beacon.internal.core.common.di.DependencyContainer;
import sdk.beacon.internal.core.common.di.LazyInjector;
import app.event.listener.filter.PushMessagingHandler;

import android.content.Context;

import com.melvinia.beacon.internal.domain.model.BeaconNotification;

import java.util.Map;

import kotlin.Lazy;

import timber.log.Timber;

public class BeaconPushNotificationsProcessor {

    /**
     * Creating the Lazy resolves nothing; the handler is looked up on the first getValue.
     */
    private Lazy<PushMessagingHandler> pushMessagingHandlerLazy = LazyInjector.inject(PushMessagingHandler.class);

    public static Boolean isBeaconNotification(Map<String, String> data) {
        return BeaconNotification.Companion.isBeaconNotification(data);
    }

    public boolean process(Context context, Map<String, String> data) {
        if (isBeaconNotification(data)) {
            // Runs for every Beacon notification, before the handler is touched.
            DependencyContainer.instance.initialize(context, DependencyContainer.instance.getDefaultConfiguration());
            // First access to the lazy handler comes here, after initialize, so it resolves against
            // a configured container.
            return pushMessagingHandlerLazy.getValue().handle(data);
        } else {
            Timber.w("Can't process notification as it is not a Beacon Notification");
            return false;
        }
    }
}
