package com.elrilia.networkbroadcast;

import L3.i_2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that owns one TcpServer. Listening starts in onCreate, not on bind.
 */
public final class ServerService extends Service {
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
        // started only chooses which log line is written. Every bind returns the same binder.
        if(!started) {
            this.started = true;
            u4.a_2.a
                    .o("Broadcast")
                    .a("Service initialized once");
        } else {
            u4.a_2.a
                    .o("Broadcast")
                    .a("Service already initialized");
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        u4.a_2.a
                .o("Broadcast")
                .a("Starting ServerService");

        // Every text the server receives is re-sent as a broadcast inside the app.
        server.listen(message -> forwardToReceivers(this, (String) message));
    }

    private static i_2 forwardToReceivers(ServerService service, String message) {
        u4.a_2.a
                .o("Broadcast")
                .a("Broadcast :::<- message received at central server ready to distribute as internal message : "
                        + message
                );

        Intent intent = new Intent(service.getApplicationContext(), NDSReceiver.class);
        // setPackage limits delivery to this application's package.
        intent.setPackage(AppContainer.Companion.getApplication().getPackageName());
        // The action string and the "message" extra key are what receivers match and read.
        // Renaming either changes what they get.
        intent.setAction("com.elrilia.networkbroadcast.nds.MESSAGE_BROADCAST");
        intent.putExtra("message", message);
        service.sendBroadcast(intent);

        return i_2.a;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        u4.a_2.a
                .o("Broadcast")
                .b("server listener will be stop");
        // The server is stopped only here, so it keeps running across unbind and rebind until the
        // service is destroyed.
        server.stop();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        u4.a_2.a
                .o("Broadcast")
                .a("Client unbound");
        return super.onUnbind(intent);
    }
}
