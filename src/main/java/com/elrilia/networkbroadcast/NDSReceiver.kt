/*
 * Takes broadcasts whose "message" extra holds JSON, parses it into a BroadcastMessage, stores a
 * copy in the Room database on a background coroutine, rebroadcasts it inside the app, and then
 * acts on its type and command. For incoming (IN) commands, reboot, sync and info requests go to
 * the app's broadcastListener, and info replies are sent back to the requester through
 * clientService. Outgoing (OUT) messages count as responses: they clear matching pending requests
 * from clientService and may stop NSD discovery. The state these steps share lives on the
 * NetworkBroadcastApp singleton, whose listener and services may be null and are then skipped by
 * safe calls. Exceptions thrown while parsing or dispatching are logged, not rethrown.
 */
package com.elrilia.networkbroadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import com.elrilia.networkbroadcast.room.NetworkingDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

import messages.AdviceFileMessage
import messages.RequestFileMessage

import storage.MessageEntity

class NDSReceiver() : BroadcastReceiver() {
    /**
     * One scope backs every insert this receiver launches, and the IO dispatcher keeps database
     * writes off the thread that runs onReceive.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getStringExtra("message")
        Timber.tag("Broadcast").i("Broadcast :::<- message received from protocol NDS ..<$message> \n")
        try {
            // Malformed JSON makes fromJson throw, so the outer catch logs it before anything is
            // stored or rebroadcast.
            val broadcastMessage = Gson().fromJson(message, BroadcastMessage::class.java)
            // The insert is launched and not awaited, so the rebroadcast and dispatch below can
            // run before the row is written; the raw extra string is stored as Payload and the
            // receive time as Timestamp.
            scope.launch {
                NetworkingDatabase
                    .getInstance(context)
                    .filesDisposabilityDao
                    .insert(
                        MessageEntity(
                            Types = broadcastMessage.type,
                            Command = broadcastMessage.command,
                            Payload = message!!,
                            DeviceName = broadcastMessage.deviceName ?: "",
                            Port = broadcastMessage.port,
                            Timestamp = System.currentTimeMillis()
                        )
                    )
            }
            // Listeners registered with LocalBroadcastManager get the message as Gson
            // re-serializes the parsed object, not the raw input string.
            val nsdIntent = Intent("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED")
            nsdIntent.setPackage(NetworkBroadcastApp.getInstance().packageName)
            nsdIntent.putExtra("message", Gson().toJson(broadcastMessage))
            LocalBroadcastManager.getInstance(context).sendBroadcast(nsdIntent)
            when (broadcastMessage.type) {
                TypeTCP.IN -> {
                    when (broadcastMessage.command) {
                        CommandTCP.ADVICE_FILE -> {
                            try {
                                val aux = Gson().fromJson(
                                    broadcastMessage.payload.toString(),
                                    AdviceFileMessage::class.java
                                )

                            } catch (e: Exception) {
                            }
                        }

                        CommandTCP.REQUEST_FILE -> {
                            try {
                                val aux = Gson().fromJson(
                                    broadcastMessage.payload.toString(),
                                    RequestFileMessage::class.java
                                )

                            } catch (e: Exception) {
                            }
                            Timber.tag("Broadcast").e("No class cast as AuxRequestFile")
                        }

                        CommandTCP.REBOOT -> {
                            // Reboot and sync requests are handed to the app's listener, and
                            // nothing happens when no listener is registered.
                            NetworkBroadcastApp.getInstance().broadcastListener?.onReboot(broadcastMessage!!)
                        }

                        CommandTCP.SYNC -> {
                            NetworkBroadcastApp.getInstance().broadcastListener?.onSync(broadcastMessage!!)
                        }
                        CommandTCP.INTERNAL_BROADCAST -> {
                            try {
                                val aux =
                                    Gson().fromJson(broadcastMessage.payload.toString(), RequestFileMessage::class.java)
                            } catch (e: Exception) {
                            }
                        }
                        CommandTCP.INFO -> {
                            // A reply is sent only when the incoming message asks for info, and
                            // requestInfo delivers the data through the callback.
                            if (broadcastMessage.needsInfo()) {
                                NetworkBroadcastApp.getInstance().broadcastListener?.requestInfo { info ->
                                    // Answer the requesting device with this device's information
                                    if (info != null) {
                                        // The reply is built with type OUT and command INFO, so a
                                        // receiver running this code handles it in the OUT branch
                                        // below as a response.
                                        val msg =
                                            BroadcastMessage.TcpMessageBuilder(false, CommandTCP.INFO, info, TypeTCP.OUT)
                                        msg.setMessage("Hello ${broadcastMessage.deviceName} this is my information!")
                                        sendAnswer(broadcastMessage!!, msg.build())
                                    }
                                }
                            }
                        }
                    }
                }

                TypeTCP.OUT -> {
                    Timber.tag("Broadcast").i("Waiting for response -> ${NetworkBroadcastApp.getInstance().clientService?.messages}")
                    // Drop the pending requests answered by this message; stop discovery once at most one is left
                    val  itr: MutableIterator<BroadcastMessage>? =  NetworkBroadcastApp.getInstance().clientService?.messages?.iterator()
                    // Removing through the iterator allows deletion while scanning, and every
                    // pending message with the same command is removed, not only the first.
                    while (itr != null && itr.hasNext()){
                        if (itr.next().command == broadcastMessage.command) {
                            itr.remove()

                            // This check runs after each removal; with no clientService the size
                            // counts as 0, so discovery then stops whenever nsdService exists.
                            if ((NetworkBroadcastApp.getInstance().clientService
                                    ?.messages?.size ?: 0) <= 1 && NetworkBroadcastApp.getInstance()
                                    .nsdService != null
                            ) NetworkBroadcastApp.getInstance().nsdService!!
                                .stopDiscovery()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // The message and the stack trace are logged separately, and the exception does not
            // propagate out of onReceive.
            Timber.tag("Broadcast").e("Broadcast NDS error ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
        }
    }

    /**
     * The reply is sent only when the requester gave a non-empty device name and a nonzero port,
     * so for example name "tablet" with port 0 is logged but nothing is sent.
     */
    private fun sendAnswer(requester: BroadcastMessage, msg: BroadcastMessage) {
        Timber.tag("Broadcast").i("Send answer to device ${requester.deviceName}:${requester.port} -> ${msg}")
        if (!requester.deviceName.isNullOrEmpty() && requester.port != 0)
            NetworkBroadcastApp.getInstance().clientService
                ?.sendToDevice(requester.deviceName!!, requester.port, msg)
    }

    companion object
}
