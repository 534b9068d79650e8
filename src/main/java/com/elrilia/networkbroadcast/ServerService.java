/*
 * Bound Android service that owns a TcpServer: onCreate starts it listening and onDestroy stops
 * it. Every message the server reports is logged and re-sent as an in-app broadcast to
 * NDSReceiver, carrying the text under the "message" extra. distributeMessage pushes a message to
 * the server's connections through its broadcast, and getConnectionCount reads the server's count.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import timber.log.Timber;

public final class ServerService extends Service {
    /**
     * Only decides which line onBind logs; the same binder is returned either way.
     */
    private boolean started;
    private final TcpServer server = new TcpServer();
    private final ServerBinder binder = new ServerBinder();

    public final int getConnectionCount() {
        return server.connectionCount();
    }

    public final class ServerBinder extends Binder {
        public final ServerService getService() {
            return ServerService.this;
        }
    }

    public final void distributeMessage(BroadcastMessage message) {
        server.broadcast(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(!started) {
            this.started = true;
            Timber
                    .tag("Broadcast")
                    .d("Service initialized once");
        } else {
            Timber
                    .tag("Broadcast")
                    .d("Service already initialized");
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber
                .tag("Broadcast")
                .d("Starting ServerService");

        // Listening starts once per service instance, before any client can bind.
        server.listen(message -> forwardToReceivers(this, (String) message));
    }

    private static Unit forwardToReceivers(ServerService service, String message) {
        Timber
                .tag("Broadcast")
                .d("Broadcast :::<- message received at central server ready to distribute as internal message : "
                        + message
                );

        Intent intent = new Intent(service.getApplicationContext(), NDSReceiver.class);
        // Limiting the intent to the app's own package keeps the broadcast inside the app.
        intent.setPackage(AppContainer.Companion.getApplication().getPackageName());
        intent.setAction("com.elrilia.networkbroadcast.nds.MESSAGE_BROADCAST");
        intent.putExtra("message", message);
        service.sendBroadcast(intent);

        return Unit.INSTANCE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber
                .tag("Broadcast")
                .e("server listener will be stop");
        // Stopping here pairs with the listen call in onCreate.
        server.stop();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber
                .tag("Broadcast")
                .d("Client unbound");
        return super.onUnbind(intent);
    }
}
