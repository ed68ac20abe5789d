package com.nortafen.m2m.internal;

import android.content.Context;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.QaStateChangeNetTask;

import java.util.Date;

/**
 * State change listener that is triggered when the BLE service state changes
 * 
 * <pre>
 * 1. Listens when the BLE service state changes
 * 2. Generates and sends network event to M2M service
 * </pre>
 */

public class QaStateChangeListener
    implements IBeaconConsumerService.OnStateChangeListener {

    private Context context = null;

    /**
     * Returns this so the call can be chained.
     */
    public QaStateChangeListener context(final Context context) {
        this.context = context;
        return this;
    }

    public Context context() {
        return context;
    }

    @Override
    public void onStateChange(final Date lastStateChange, final IBeaconConsumerService.State lastState,
            final IBeaconConsumerService.State newState) {
        // With no context set through context(Context), state changes are ignored.
        if (null != context) {
            final M2MSvcConfig config = M2MSvcConfig.instance(context);

            QaStateChangeNetTask.Request qaChangeRequest =
                new QaStateChangeNetTask.Request(context, config.getInstanceId(), config.getInstanceIdSignature(), lastState,
                    newState);

            // Execute and ignore the outcome.
            ExecutorUtil.executeTask(new QaStateChangeNetTask(qaChangeRequest));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        try {
            if (obj != null) {
                // Any two QaStateChangeListener instances are equal whatever their context, so an
                // equals-based listener list keeps at most one.
                return QaStateChangeListener.class.isAssignableFrom(obj.getClass());
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The same for every instance, as all instances are equal.
        return QaStateChangeListener.class.hashCode();
    }
}
