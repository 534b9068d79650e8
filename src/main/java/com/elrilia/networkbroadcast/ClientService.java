/*
 * Bound, sticky Android service that holds one ClientManager and routes outgoing traffic through
 * it. connect creates the manager on its first call and asks it to send a message, with a file, to
 * a host and port, logging delivery or failure through Timber. handleConnection and sendMessage
 * hand work to the manager only after connect has created it; before that they do nothing, except
 * that sendMessage still records the message when asked. onDestroy asks the manager to kill
 * everything it holds.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public final class ClientService extends Service {
    private ClientManager clientManager;
    private final ClientBinder binder = new ClientBinder();
    /**
     * Filled only by sendMessage with collect set; getMessages returns this same list, not a copy.
     */
    private final List<BroadcastMessage> messages = new ArrayList<>();

    public final class ClientBinder extends Binder {
        public final ClientService getService() {
            return ClientService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read.
        return START_STICKY;
    }

    public final void handleConnection(Thread thread, Socket socket) {
        if(clientManager != null)
            clientManager.register(thread, socket);
    }

    public final void sendMessage(BroadcastMessage message, boolean collect) {
        if(collect)
            messages.add(message);
        if(clientManager != null)
            clientManager.broadcast(message);
    }

    public final void connect(String host, int port, BroadcastMessage message, File file) {
        if(clientManager == null) {
            clientManager = new ClientManager();
        }
        if(clientManager != null) {
            // The callbacks cast their argument to String or Exception before logging.
            clientManager.send(host, port, message, file,
                    delivered -> logDelivered((String) delivered),
                    error -> logDeliveryError((Exception) error)
            );
        }
    }

    private static Unit logDelivered(String messageDelivered) {
        Timber
                .tag("Broadcast")
                .d("Broadcast ::: Message delivered on the destination : %s", messageDelivered);

        // Unit.INSTANCE is returned because the callbacks are Kotlin functions that must yield
        // Unit.
        return Unit.INSTANCE;
    }

    private static Unit logDeliveryError(Exception error) {
        Timber
                .tag("Broadcast")
                .e("Broadcast ::: Message not delivered on the destination : %s", error.getLocalizedMessage());

        return Unit.INSTANCE;
    }

    public final List<BroadcastMessage> getMessages() {
        return messages;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber
                .tag("Broadcast")
                .i("Broadcast ::: destroy Client Service");

        // A failure in killAll is logged rather than thrown, so shutdown is not interrupted.
        try {
            if(clientManager != null)
                clientManager.killAll();
        } catch (Exception e) {
            Timber.tag("Broadcast").e(e);
        }
    }
}
