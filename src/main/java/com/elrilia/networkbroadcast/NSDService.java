/*
 * Bound Android service that wraps the shared NsdHelper instance for network service discovery and
 * remembers every service it has reported. observeServices first replays the remembered services
 * to the new listener, then starts discovery; each found service is remembered and passed on only
 * if no remembered service has the same name. The stop methods and onDestroy just forward to the
 * helper.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NSDService extends Service {
    private final NSDBinder binder = new NSDBinder();
    private final List<NsdServiceInfo> foundServices = new ArrayList<>();

    public final class NSDBinder extends Binder {
        public final NSDService getService() {
            return NSDService.this;
        }
    }

    public final void setInterval(int intervalMillis) {
        NsdHelper.Companion.getInstance(getApplicationContext())
                .setInterval(intervalMillis);
    }

    public final void observeServices(Function1 listener) {
        // Replaying first lets a late listener see services found before it subscribed.
        if(!this.foundServices.isEmpty()) {
            for(NsdServiceInfo service: this.foundServices) {
                listener.invoke(service);
            }
        }
        NsdHelper.Companion.getInstance(getApplicationContext())
                .discoverServices(serviceInfo -> handleFound(this, listener, (NsdServiceInfo) serviceInfo));
    }

    private static Unit handleFound(NSDService service, Function1 listener, NsdServiceInfo serviceInfo) {
        if(!service.containsService(serviceInfo)) {
            service.foundServices.add(serviceInfo);
            listener.invoke(serviceInfo);
        }

        return Unit.INSTANCE;
    }

    /**
     * Matches on service name alone via Objects.equals, so two services with the same name on
     * different hosts count as one, and two null names also match.
     */
    private boolean containsService(NsdServiceInfo serviceInfo) {
        return this.foundServices.stream().anyMatch(service ->
                Objects.equals(service.getServiceName(), serviceInfo.getServiceName())
        );
    }

    public final void stopDiscovery() {
        NsdHelper.Companion.getInstance(getApplicationContext()).stopDiscovery();
    }

    public final void stopAdvertising() {
        NsdHelper.Companion.getInstance(getApplicationContext()).stopAdvertising();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDiscovery();
        stopAdvertising();
    }
}
