/*
 * Runs a TCP server on port 22333 that accepts connections on a background thread and gives each
 * connection its own ClientHandler thread, which reads TLV requests and answers them through
 * respond. onStartCommand opens the server socket, creates the client set and starts the accept
 * loop in run. onDestroy stops the loop, closes the server socket and then closes every tracked
 * client socket. The socket, thread, client set, running flag and failure counter are static, so
 * all instances of the service share them. respond turns each request key into a report event sent
 * through the shared dispatcher and returns a reply whose key is the request key plus one, for
 * example 8257 gives 8258.
 */
package com.ralvinia.smartcircle.remoteds.services;

import dispatch.EventDispatcher;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import devices.Device;
import devices.DeviceRegistry;

import timber.log.Timber;

import util.DeviceInfoUtils;

import app.campaign.ReportAssignmentId;
import app.campaign.ReportEnabled;
import app.campaign.ReportFlag;
import app.campaign.ReportLocationId;
import app.campaign.ReportLocationKey;
import app.campaign.ReportLocationName;
import app.campaign.ReportRemoteDsId;

import registry.CampaignRegistry;

import app.discovery.ConfigSettings;

import tlv.TlvCodec;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralvinia.smartcircle.remoteds.TheApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TCPCommandService extends Service implements Listener, Runnable, TlvCodec.TlvResponder {

	/**
	 * Shared by all instances: addSubscriber and removeSubscriber register here, and respond sends
	 * every report event through it.
	 */
	private final static EventDispatcher dispatcher = new EventDispatcher();

	/**
	 * Volatile so that the write in onDestroy is seen by the accept loop, which checks it on every
	 * pass.
	 */
	private static volatile boolean running = false;

	/**
	 * Counts consecutive accept failures; a successful accept clears it, and so does each client
	 * exchange through setFailureCount.
	 */
	private static volatile int failureCount = 0;
	private static ServerSocket serverSocket = null;
	private static Thread serverThread = null;
	/**
	 * Holds the live ClientHandler threads, ordered by their compareTo; onStartCommand creates a
	 * new set before the accept thread starts.
	 */
	private static ConcurrentSkipListSet clients = null;

	static ConcurrentSkipListSet getClients() {
		return clients;
	}

	static void setFailureCount(int failureCount) {
		TCPCommandService.failureCount = failureCount;
	}

	private void openServerSocket() {
		if (serverSocket != null)
			return;
		try {
			TCPCommandService.serverSocket = new ServerSocket();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			serverSocket.setSoTimeout(1000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			serverSocket.bind(new InetSocketAddress("0.0.0.0",22333));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void closeServerSocket() {
		if (TCPCommandService.serverSocket == null)
			return;
		try {
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the field lets the next openServerSocket call build a fresh socket.
		TCPCommandService.serverSocket = null;
	}
	
	@Override
	public byte[] respond(InetAddress senderAddress,
						  int packetKey, int packetLength, byte[] packetData) {
		// This empty array is the reply for unhandled keys and for ignored senders.
		byte[] binary = new byte[] {};

		if (ConfigSettings.getInstance().isDebugMode()) {
			Timber.d("TLV request from " + senderAddress.getHostAddress() + ": " +
					DeviceInfoUtils.describeTlv(packetKey,packetLength,packetData));
		}

		int configVer = ConfigSettings.getInstance().getConfigVer();
		String locationKey = ConfigSettings.getInstance().getLocationKey();
		// A sender is ignored, with an empty reply and no events, when it matches a registered
		// device with the same location key whose version is below configVer. For example,
		// configVer 3 against a device version of 2 is ignored. A configVer of 0 or less skips
		// this check.
		if (configVer > 0 && senderAddress != null) {
			for (Device device : DeviceRegistry.getInstance().getDeviceList()) {
				if (device.getAddress() == null)
					continue;
				if (senderAddress.equals(device.getAddress()) && locationKey.equals(device.getLocationKey()) &&
						configVer > device.getVersion()) {
					return binary;
				}
			}
		}
		// Clears the whole assignment: disables reporting, stores empty campaigns and targets,
		// sets the name and key to empty strings and both ids to -1.
		if (packetKey == 8266) {
			dispatcher.dispatch(ReportEnabled.getInstance().setEnabled(false));
			TheApp app = TheApp.getInstance();
			CampaignRegistry.getInstance().storeCampaigns(new ConcurrentHashMap(),app);
			CampaignRegistry.getInstance().setTargets(new LinkedList(),app);
			dispatcher.dispatch(ReportLocationName.getInstance().setLocationName(""));
			dispatcher.dispatch(ReportLocationKey.getInstance().setLocationKey(""));
			dispatcher.dispatch(ReportLocationId.getInstance().setLocationId(-1));
			dispatcher.dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(-1));
			binary = TlvCodec.makeHeader(8267);
		} else if (packetKey == 8236) {
			// Text payloads here and below are decoded with the platform default charset.
			dispatcher.dispatch(ReportAssignmentId.getInstance().setAssignmentId(new String(packetData)));
			binary = TlvCodec.makeHeader(8237);
		}

		// This chain is separate from the one above, but the keys do not overlap, so at most one
		// branch sets the reply.
		if(packetKey == 8257) {
			dispatcher.dispatch(ReportLocationName.getInstance().setLocationName(new String(packetData)));
			binary = TlvCodec.makeHeader(8258);
		} else if(packetKey == 8263) {
			dispatcher.dispatch(ReportLocationKey.getInstance().setLocationKey(new String(packetData)));
			binary = TlvCodec.makeHeader(8264);
		} else if(packetKey == 8318) {
			// Reads the first four bytes as a big-endian int, so the payload needs at least four
			// bytes.
			dispatcher.dispatch(ReportLocationId.getInstance().setLocationId(ByteBuffer.wrap(packetData).getInt()));
			binary = TlvCodec.makeHeader(8319);
		} else if(packetKey == 8341) {
			dispatcher.dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(ByteBuffer.wrap(packetData).getInt()));
			binary = TlvCodec.makeHeader(8342);
		} else if(packetKey == 8215) {
			// Any nonzero first byte means true.
			dispatcher.dispatch(ReportEnabled.getInstance().setEnabled(packetData[0] != 0));
			binary = TlvCodec.makeHeader(8216);
		} else if(packetKey == 8217) {
			dispatcher.dispatch(ReportFlag.getInstance().setFlag(packetData[0] != 0));
			binary = TlvCodec.makeHeader(8218);
		} else if(packetKey == 8224) {
			byte[] stuff = (
					"{" +
							"isArmed:" + RDSStateMachineService.isCampaignActive() + ", " +
							"soundOn:" +  RDSStateMachineService.isScreenIdle() +
							"}"
			).getBytes();
			// Encoding errors are logged and do not escape.
			binary = TlvCodec.encode(8225, stuff, e -> Timber.e(e));
		} else if (packetKey == 8367) {
			try {
				Collection<Device> deviceList = DeviceRegistry.getInstance().getDeviceList();
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1000);
				DataOutputStream stream = new DataOutputStream(byteStream);
				stream.writeShort(8368);
				TlvCodec.writeLength(stream,deviceList.size() * 13);
				// send 12 byte id (truncated uuid) and 1 byte status
				for (Device device : deviceList) {
					// Takes the first 12 bytes of the UTF-8 id, so the id must encode to at least
					// 12 bytes.
					stream.write(device.getId().getBytes("UTF-8"),0,12);
					int flags = (device.isArmed() ? 0x0001 : 0) | (device.isSoundOn() ? 0x0002 : 0) |
							(device.isMuted() ? 0x0004 : 0) |(device.isConnected() ? 0x0008 : 0) |
							(device.isScreenOn() ? 0x0010 : 0) | (device.isOverride() ? 0x0020 : 0);
					stream.write(flags);
				}
				binary = byteStream.toByteArray();
			} catch (Exception ex) {
				// On failure the reply stays empty.
				ex.printStackTrace();
			}
		}

		if (ConfigSettings.getInstance().isDebugMode()) {
			Timber.d("TLV response: [" + DeviceInfoUtils.toHex(binary) + "].");
		}
		return binary;
	}

	@Override
	public void addSubscriber(Subscriber subscriber) {
		dispatcher.addSubscriber(subscriber);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Exposes no methods; the service is used only through starts.
		return new Binder() {
		};
	}

	@Override
	public void onDestroy() {
		// Cleared first so the loop exits; join can wait up to one accept timeout. The server
		// socket is closed after the thread ends.
		running = false;
		if (serverThread != null) {
			serverThread.interrupt();
			try {
				serverThread.join();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			serverThread = null;
		}
		closeServerSocket();
		TheApp.getNotifier().removeListener(this);
		// closing a client's socket ends its handler thread
		if (clients != null) {
			for (Object client : clients) {
				try {
					((ClientHandler) client).s.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Repeated start commands return early, so a second socket or thread is never opened while
		// one runs.
		if (serverSocket != null && serverThread != null)
			return START_STICKY;
		TCPCommandService.running = true;

		TheApp.getNotifier().addListener(this);

		clients = new ConcurrentSkipListSet();
		openServerSocket();
		try {
			TCPCommandService.serverThread = new Thread(this);
			serverThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return START_STICKY;
	}

	@Override
	public void onStateChanged(Notifier n, Object obj) {
	}

	/**
	 * Timeouts are ignored. Every fifth failure sleeps one second, at counts 5, 10, 15 and 20, and
	 * the 21st failure reopens the socket and starts counting again.
	 */
	@Override
	public void run() {
		while (TCPCommandService.running) {
			Socket socket = null;
			try {
				socket = serverSocket.accept();
				failureCount = 0;
			} catch (SocketTimeoutException ex) {
				// no client within the accept timeout: not a failure
				continue;
			} catch (Exception ex) {
				failureCount++;
				if (failureCount > 20) {
					closeServerSocket();
					openServerSocket();
					failureCount = 0;
				} else if (failureCount > 0 && failureCount % 5 == 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				continue;
			}
			try {
				// Passes this service as the responder, so every connection is answered by
				// respond.
				ClientHandler handler = new ClientHandler(socket, this);
				handler.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void removeSubscriber(Subscriber subscriber) {
		dispatcher.removeSubscriber(subscriber);
	}
	
	/**
	 * Implements Comparable so handlers can be kept in the skip-list set; two handlers with equal
	 * hash codes compare as equal.
	 */
	private class ClientHandler extends Thread implements Comparable {

		Socket s;
		TlvCodec.TlvResponder handler;
		InetAddress address = null;

		public ClientHandler(Socket s, TlvCodec.TlvResponder handler) {
			this.s = s;
			this.handler = handler;
			this.address = s.getInetAddress();
		}
		
		private void configureSocket() {
			try {
				// Close waits up to 1 second to send pending data, and reads time out after 5
				// seconds.
				s.setSoLinger(true, 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				s.setSoTimeout(5000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		@Override
		public int compareTo(Object other) {
			return this.compareByHash(ClientHandler.class.cast(other));
		}
		
		public int compareByHash(ClientHandler other) {
	        return hashCode() - other.hashCode();
	    }
		
		/**
		 * Adds itself to the shared set, then serves requests one at a time. A read timeout keeps
		 * waiting, while any other read error or a failed flush ends the loop. The reply is
		 * flushed after each request. The socket is closed and the handler removed on exit.
		 */
		@Override
		public void run() {
			boolean go = true;
			BufferedInputStream in = null;
			OutputStream out = null;
			TCPCommandService.getClients().add(this);
			configureSocket();
			try {
				in = new BufferedInputStream(s.getInputStream());
				out = new BufferedOutputStream(s.getOutputStream());
			} catch (Exception ex) {
				ex.printStackTrace();
				go = false;
			}
			while (go) {
				try {
					TlvCodec.readAndRespond(s.getInetAddress(),in, out, 0,
							handler);
				} catch (SocketTimeoutException ex) {
					// no request within the socket timeout; keep waiting
				} catch (Exception e) {
					break;
				}
				try {
					out.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
				TCPCommandService.setFailureCount(0);

			}
			try {
				s.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			TCPCommandService.getClients().remove(this);
		}
	}
}
