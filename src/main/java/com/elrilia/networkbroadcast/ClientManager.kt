/*
 * Opens short-lived TCP connections to a peer and sends either one JSON text message or one file
 * over each, keeping a map of open sockets to the threads that serve them. send connects on a
 * background thread, hands the socket to a text or file worker thread and registers the pair.
 * broadcast replays a message to every registered peer's address over fresh connections, and
 * killAll interrupts, closes and forgets every entry. Text sends are also recorded in the Room
 * database, so a recent matching send to the same peer can be found and logged. Each connection
 * carries one message, after which its socket is closed.
 */
package com.elrilia.networkbroadcast

import com.google.gson.Gson
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import messaging.ChargeMessagesListener
import storage.MessageEntity
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks each open client socket with the thread that serves it. Entries are added by send and
 * removed by killAll, on a failed send or reply, and once a broadcast's new entry replaces them.
 */
internal class ClientManager {
    /**
     * Socket does not override equals, so each connection is its own key even when two share a
     * peer address and port. The map is concurrent because send threads, worker threads and
     * broadcast callbacks all add and remove entries.
     */
    private val threadsBySocket = ConcurrentHashMap<Socket, Thread>()
    /**
     * SupervisorJob keeps one failed database coroutine from cancelling the others, and
     * Dispatchers.IO keeps Room calls off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Throws(IOException::class)
    private fun connect(ip: String?, port: Int): Socket {
        val sock = Socket()
        // The connect timeout is 5000 ms. An unreachable or refusing peer throws, which send
        // catches and reports through onError.
        sock.connect(
            InetSocketAddress(ip, port),
            5000
        )
        return sock
    }

    private fun listenToSocketText(
        sock: Socket,
        msg: BroadcastMessage,
        onMessageDelivered: (String) -> Unit
    ): Thread {
        val database = NetworkingDatabase.getInstance(AppContainer.getInstance())

        scope.launch {
            // The window is the last 40,000 ms: at now = 100,000 the cutoff is 60,000, and the DAO
            // query compares stored timestamps against it.
            val cutoff = System.currentTimeMillis() - 40_000
            // Matches on type, command and the peer's address string and port, the same fields
            // that sendText's insert stores, so a hit means a comparable message went to this peer
            // recently.
            val messageRecently = database.filesDisposabilityDao().findLatest(
                type = msg.type,
                ip = sock.inetAddress.toString(),
                port = sock.port,
                command = msg.command,
                cutoffTimestamp = cutoff
            )

            // The lookup runs on the IO scope alongside the send thread started below, and a hit
            // is reported as a warning.
            if (messageRecently != null) {
                Timber.tag("Broadcast")
                    .w("Broadcast no sent because is recently ${messageRecently.toString()}")
            }
        }


        // The send runs on its own thread, which is returned so that send can register it against
        // this socket.
        val thread = Thread {
            sendText(sock, msg, this, database, onMessageDelivered)
        }
        thread.start()

        return thread
    }

    private fun startFileSend(
        sock: Socket,
        msg: BroadcastMessage?,
        file: File,
        onMessageDelivered: (String) -> Unit
    ): Thread {
        // File transfers also get a dedicated thread; sendFile uses msg only in its log line.
        val t = Thread {
            sendFile(sock, msg, file, onMessageDelivered)
        }
        t.start()
        return t
    }

    /**
     * Overwrites any thread already stored for the same socket object.
     */
    fun register(thread: Thread, socket: Socket) {
        threadsBySocket[socket] = thread
    }

    fun broadcast(message: BroadcastMessage) {
        Timber.tag("Broadcast")
            .i("We'll send message to socket connected before ${threadsBySocket.size} -> $message")

        // The loop runs over a copy, so the entries that this broadcast's sends add are not sent to
        // again in the same broadcast.
        val iterator = threadsBySocket.entries.toList().iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val sock = entry.key
            val thread = entry.value

            Timber.tag("Broadcast")
                .i("Trying send message to socket connected before ${sock.inetAddress}:${sock.port} ---> ${sock} : ${thread}")

            // Reconnects by address rather than reusing sock, since every socket is closed after
            // its single message; hostAddress gives the numeric IP text.
            send(
                sock.inetAddress.hostAddress,
                sock.port,
                message,
                null,
                onMessageDelivered = {
                    Timber.tag("Broadcast").i("Message delivered")
                    // the new connection's entry stands for this peer from now on
                    threadsBySocket.remove(sock)
                },
                onError = {
                    try {
                        // Tears down the old entry in the same order as killAll: interrupt its
                        // thread, close its socket, then drop it from the map, each step guarded
                        // separately.
                        thread.interrupt()
                    } catch (e: Exception) {
                        Timber.tag("Broadcast").e(e)
                    }

                    try {
                        sock.close()
                    } catch (e: Exception) {
                        Timber.tag("Broadcast").e(e)
                    }

                    try {
                        threadsBySocket.remove(sock)
                    } catch (e: Exception) {
                        Timber.tag("Broadcast").e(e)
                    }
                }
            )
        }
    }


    fun send(
        ip: String?,
        port: Int,
        msg: BroadcastMessage?,
        file: File? = null,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit = {
            // Do nothing... we take it
        }
    ) {
        // A null or empty ip, or port 0, fails fast through onError without starting a thread.
        // Otherwise all work, including the blocking connect, runs on a new thread, so send
        // returns at once.
        if (!ip.isNullOrEmpty() && port != 0) {
            Thread {
                try {
                    // Outgoing messages connect inside the message listener's onMessage callback,
                    // after the message receives its response listener. When messageListener is
                    // null, the safe call skips the callback and no connection is made.
                    if (msg != null && msg.type == TypeTCP.OUT) {
                        val listeners: ChargeMessagesListener? =
                            AppContainer.getInstance().messageListener
                        listeners?.onMessage {

                            msg.setResponseListener(it)

                            val sock = connect(ip, port)
                            // Bounds each blocking read: 3000 ms for text and 15000 ms for files.
                            // sendText's wait for a reply throws once its limit passes.
                            sock.soTimeout = if (file == null) 3000 else 15000
                            val t = if (file == null) listenToSocketText(
                                sock,
                                msg,
                                onMessageDelivered
                            ) else startFileSend(
                                sock,
                                msg,
                                file,
                                onMessageDelivered
                            )

                            // Registration lets broadcast and killAll find this connection later.
                            register(t, sock)
                        }
                    } else {
                        // Without a message, ask the server for its info
                        val message: BroadcastMessage =
                            msg ?: BroadcastMessage.TcpMessageBuilder(
                                false,
                                CommandTCP.INFO,
                                null,
                                TypeTCP.IN
                            ).build()

                        // Non-OUT messages, and the INFO request built for a null msg, connect
                        // directly without waiting on the listener.
                        val sock = connect(ip, port)
                        sock.soTimeout = if (file == null) 3000 else 15000
                        val t = if (file == null) listenToSocketText(
                            sock,
                            message,
                            onMessageDelivered
                        ) else startFileSend(
                            sock,
                            message, file,
                            onMessageDelivered
                        )

                        register(t, sock)
                    }
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e)
                    // Connect failures and other exceptions thrown on this thread reach the caller
                    // only through onError.
                    onError(e)
                }
            }.start()
        } else {
            Timber.tag("Broadcast")
                .w("Broadcast ::: Sorry we have not the information server to connect")
            onError(Exception("No parameters required"))
        }
    }

    // Kill all clients before terminate
    fun killAll() {

        Timber.tag("Broadcast").w("Killing all clients before because to terminate ClientManager")
        // Iterates the live map: ConcurrentHashMap iterators tolerate concurrent changes and
        // support remove, so entries added while this runs may or may not be visited.
        val iterator = threadsBySocket.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val sock = entry.key
            val thread = entry.value

            try {
                // Each step has its own try, so a failure in one does not stop the close or the
                // removal for this entry or for the rest.
                thread.interrupt()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }

            try {
                sock.close()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }

            try {
                iterator.remove()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }
        }
    }

    companion object {

        private fun sendText(
            sock: Socket,
            msg: BroadcastMessage,
            manager: ClientManager,
            database: NetworkingDatabase,
            onMessageDelivered: (String) -> Unit
        ) {
            try {
                Timber.tag("Broadcast").i("Broadcast :::-> Send text to ${sock.getInetAddress()}:${sock.port}  (${sock.localPort}) - ${sock.isConnected} < ${Gson().toJson(msg)} >")

                // The record is written asynchronously and is what listenToSocketText's 40 s
                // lookup later finds. It is queued before the write, so it is stored whether or
                // not the send succeeds.
                manager.scope.launch {
                    database.filesDisposabilityDao().insert(
                        MessageEntity(
                            type = msg.type,
                            command = msg.command,
                            data = Gson().toJson(msg),
                            ip = sock.inetAddress.toString(),
                            port = sock.port,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                }

                // Locking on the socket keeps another writer on the same Socket object from
                // interleaving frames. A socket that is closed or never connected is skipped with
                // no callback.
                synchronized(sock) {
                    if (sock.isConnected && !sock.isClosed) {
                        val out = DataOutputStream(sock.getOutputStream())
                        val `in` = DataInputStream(sock.getInputStream())

                        // The frame is two writeUTF strings, each a 2-byte length followed by
                        // modified UTF-8. The JSON must therefore encode to at most 65,535 bytes,
                        // or writeUTF throws UTFDataFormatException, which the outer catch
                        // handles.
                        out.writeUTF("TEXT")
                        out.writeUTF(Gson().toJson(msg))
                        out.flush()

                        try {
                            // Blocks for one UTF reply from the peer, up to the socket's 3000 ms
                            // read timeout, and passes the reply string to onMessageDelivered.
                            val response = `in`.readUTF()
                            onMessageDelivered(response)
                        } catch (e: Exception) {
                            Timber.tag("Broadcast").w("Broadcast client error receiving response: ${e.localizedMessage}")
                            // A failed reply drops this client only; the finally closes it.
                            manager.threadsBySocket.remove(sock)
                        } finally {
                            Timber.tag("Broadcast").i("Broadcast ::: Closing socket after sent TEXT")
                            // Closing a socket's stream also closes the socket, so the later
                            // sock.close() changes nothing.
                            out.close()
                            `in`.close()

                            // Then close connection
                            sock.close()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                Timber.tag("Broadcast").w("Broadcast ::: Something wrong at try connect --> ${e.localizedMessage}")
                Timber.tag("Broadcast").e(e)
                // A failed write skips the finally above: close and drop the client here.
                manager.threadsBySocket.remove(sock)
                try {
                    sock.close()
                } catch (ignored: Exception) {
                }
            }
        }

        private fun sendFile(
            sock: Socket,
            msg: BroadcastMessage?, file: File,
            onMessageDelivered: (String) -> Unit
        ) {
            var fis: FileInputStream? = null
            try {

                Timber.tag("Broadcast").i("Broadcast :::-> Send file to ${sock.inetAddress}:${sock.port} - ${sock.isConnected} < ${Gson().toJson(msg)} > _ File : <${file.absolutePath}>")

                synchronized(sock) {
                    if (sock.isConnected && !sock.isClosed) {
                        val out = DataOutputStream(sock.getOutputStream())
                        fis = FileInputStream(file)

                        // The frame is "FILE", the bare file name, the length as an 8-byte long,
                        // then the raw bytes, so the receiver knows how many bytes to read. For
                        // example, a 10,000-byte file goes out in chunks of 4096, 4096 and 1808.
                        out.writeUTF("FILE")
                        out.writeUTF(file.name)
                        out.writeLong(file.length())

                        val buffer = ByteArray(4096)
                        var read: Int
                        while (fis.read(buffer).also { read = it } != -1) {
                            out.write(buffer, 0, read)
                        }

                        fis.close()
                        out.flush()
                        out.close()
                        sock.close()

                        Timber.tag("Broadcast").i("Broadcast ::: File sent")
                        // No reply is read: success is reported as "ok" once the bytes are flushed
                        // and the socket is closed.
                        onMessageDelivered("ok")
                    }
                }
            } catch (e: java.lang.Exception) {
                Timber.tag("Broadcast").w("Broadcast ::: Something wrong at try connect --> ${e.localizedMessage}")
                Timber.tag("Broadcast").e(e)
                try {
                    // fis is non-null only when the failure came after the file was opened.
                    fis?.close()
                    sock.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
