package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Multiplexes several request channels over one shared socket connection.
 * Every instance is the input stream of one channel; the shared master
 * instance owns the connection, sends the packets and hands received data
 * to the channels in run().
 */
public final class MuxChannel extends InputStream implements Runnable {

	private MuxChannel master;
	
	private int streamId;
	private int state; // 1 open, 2 close once the buffer is read, 3 closed
	private int channelCount; // only for master

	// together for master only
	private SocketConnection socket;
	private Vector channels; // active channels
	private DataOutputStream output, rawOutput;
	private DataInputStream input;
	private boolean needsHeader;
	private boolean tracing, logEnabled;
	private PageLoader traceSink;
	
	// for data channels only
	private byte[] buffer;
	private int bufferLength, bufferPos;
	private boolean bufferReady;
	private final Object lock = new Object();
	public int bytesRead;
	

	static { MultiME.classLoaded("df"); }
	
	public MuxChannel() {
		needsHeader = true;
	}
	
	private void configure(PageLoader caller, boolean captureData) {
		if (captureData) {
			this.traceSink = caller;
			logEnabled = captureData;
			tracing = true;
		}
	}
	
	/**
	 * Switching to another server first closes the shared connection and all its channels.
	 */
	public final void open(byte[] request, String server, PageLoader caller, boolean captureData, boolean isText) {

		if (!server.equals(Config.currentServer)) closeShared();
		configure(caller,captureData);
		
		//
		// get master
		//
		
		// init global
		synchronized (Config.connectionLock) {
			// The first opener creates the master and a close task that runs every second.
			if (Config.sharedChannel==null) {
				Config.sharedChannel = new MuxChannel();
				// set global close task
				Config.idleCloseTask = new CloseTask(AppMain.instance,18);
				AppMain.instance.timer.schedule(Config.idleCloseTask, 1000, 1000);
			}
			// a channel reopened on a new master takes an id of the new master
			if (master != Config.sharedChannel) streamId = 0;
			master = Config.sharedChannel;
		}
		
		//
		// open/create the single connection-to-master
		//
		
		synchronized (master) {			
			master.configure(caller,captureData);

			// open new socket connection if necessary
			if (master.socket==null)
				master.openConnection(server);
			
			// create buffer
			if (streamId==0) {
				// streamId 0 marks a channel not yet opened on this master. Ids start at 1, and a
				// channel reopened on the same master keeps its id and buffer.
				buffer = new byte[1024];
				// create a new (unique) channel id
				streamId = ++master.channelCount;
			}
			
			//
			// send the header on the first request of the connection
			//
			
			if (master.needsHeader) {
				// Sent once per connection as type 128 on stream 1: the header string, NUL, the
				// client info, NUL.
				byte[] header = (Config.headerString(0)
						+((char)0)
						+Config.clientInfo
						+((char)0)
						).getBytes();
				master.sendPacket(128,1,header,0,header.length);
				Config.bytesSent += PageLoader.sharedBuffer.size();
				Config.totalTraffic += PageLoader.sharedBuffer.size();
			}
			
			//
			// write request data (split into 65533-byte-sized packets)
			//
			
			master.sendPacket(5,streamId,null,0,0);
			int length = request.length;
			int len;
			// The length field holds the payload length plus 2, so 65533 is the largest payload
			// that fits in 65535. A 140000-byte request goes out as two type-10 packets of 65533
			// bytes and a type-11 packet of 8934 bytes at offset 131066. A request of up to 65533
			// bytes, even an empty one, is a single type-11 packet.
			for(len=length; len>65533; len-=65533)
				master.sendPacket(10,streamId,request,length-len,65533);
			master.sendPacket(11,streamId,request,length-len,len);
			// The master lock is held until the channel is registered. findChannel also locks the
			// master, so the reader cannot look up this id before it is added.
			state = 1;
			master.channels.addElement(this);
			master.needsHeader = false;
		}
	}
	
	/**
	 * Closes only channel; not the entire connection.
	 */
	public final void close() {
		if (master!=null) master.closeChannel(streamId,7);
	}
	private synchronized void closeChannel(int id, int cause) {
		MuxChannel channel;
		for (int index=0; index<channels.size(); index++) {
			channel = (MuxChannel)channels.elementAt(index);
			if (channel.streamId==id) {
				// keep the channel until its buffered data has been read
				if (cause==6 && channel.bufferReady) {
					// Cause 6 with unread data defers the close, and read() finishes it once the
					// buffer is drained.
					channel.state = 2;
					return;
				} else { // remove
					channels.removeElement(channel);
					channel.state = 3;
					// Send failures are ignored, and the channel counts as closed anyway.
					try { sendPacket(cause,id,null,0,0); } 
					catch (Exception e) {
					}
				}
			}
		}
	}

	private void disconnect() {
		synchronized (Config.connectionLock) {
			if (Config.sharedChannel==this) {
				Config.sharedChannel = null;
				Config.idleCloseTask = null;
			}
			 // make close task for the connection streams
			CloseTask closer = new CloseTask(null,20);
			closer.resources.addElement(rawOutput);
			closer.resources.addElement(input);
			closer.resources.addElement(socket);
			Config.runTask(closer);
			// mark connection as closed
			output = null;
			input = null;
			socket = null;
			// mark all channels as closed
			for (int index = 0; index < channels.size(); index++)
				((MuxChannel)channels.elementAt(index)).state = 3;
			// The channels were marked as state 3 above, so waiting read() calls return -1.
			channels.removeAllElements();
		}
	}
	public static void closeShared() {
		synchronized (Config.connectionLock) {
			if (Config.sharedChannel != null) Config.sharedChannel.disconnect();
			Config.sharedChannel = null;
		}
	}
	
	// Opens the shared connection, sets up the stream format and starts the
	// reader thread.
	private void openConnection(String server) {
		channels = new Vector(3);
		Config.currentServer = server;
		try {
			socket = (SocketConnection)FakeConnector.open(server, 
					Connector.READ_WRITE, Config.connectTimeouts); 
			socket.setSocketOption(SocketConnection.LINGER, 0); 
			rawOutput = socket.openDataOutputStream();
			// The second byte selects plain (0) or secure (1) streams.
			rawOutput.writeByte(0);
			Config.bytesSent += server.length();
			Config.totalTraffic += server.length();
			if (Config.rawMode) {
				// plain streams
				rawOutput.writeByte(0);
				output = rawOutput;
				input = socket.openDataInputStream();
			} else {
				// secure streams
				rawOutput.writeByte(1);
				output = Config.wrapOutput(rawOutput);
				RecordInflater recordInput = new RecordInflater(traceSink, socket.openDataInputStream(),logEnabled,tracing);
				rawOutput.flush();
				// When readHeaderRecord returns true, the secure output is reset and started once more. A
				// second true fails the connection.
				if (recordInput.readHeaderRecord()) {
					// reset and retry once; fail on a second request
					Config.resetCompression();
					output = Config.wrapOutput(rawOutput);
					rawOutput.flush();
					if (recordInput.readHeaderRecord())
						throw Config.restartSignal;
				}
				// input stream
				input = new DataInputStream(recordInput);
			}
			// launch handler thread
			Config.startThread(this);
		} catch (Exception e) {
			disconnect();
			// Only restartSignal reaches the caller. Other failures end here after disconnect.
			if (e==Config.restartSignal) throw Config.restartSignal;
		}
	}
	
	
	/**
	 * Handler thread that reads the packets of the connection and hands
	 * their data to the channels.
	 */
	public final void run() {
		byte type;
		MuxChannel channel;
		int packetLength;
		int dataLength;
		int streamId;
		try {
			// The loop ends once disconnect or closeShared replaces this object as the shared
			// channel.
			while (Config.sharedChannel==this) {
				type = input.readByte();
				// Each packet is a type byte, then an unsigned short length covering the payload
				// including the 2-byte stream id.
				packetLength = input.readUnsignedShort();
				Config.idleCloseTask.startTime = -1; // reset idle timer
				switch (type) {
					case 4: {
						disconnect();
						break;
					}
					case 6:
					case 7: {
						// shutdown channel
						streamId = input.readShort();
						closeChannel(streamId,type);
						break;
					}
					case 10: {
						// read data
						streamId = input.readShort();
						// Two of the length bytes belong to the stream id.
						dataLength = packetLength - 2;
						if (dataLength<0) {
							// malformed packet; the stream cannot be resynchronized
							disconnect();
							break;
						}
						// While this packet waits for its channel's buffer to be read, no other
						// packet is read.
						channel = findChannel(streamId);
						// Skipping the data keeps the stream aligned on packet boundaries.
						if (channel==null || channel.state!=1) {
							// drain stream
							Config.skipBytes(input,dataLength);
						} else {
							// wait until the channel buffer is free, then fill it
							while (channel.bufferReady && channel.state==1)
								Config.waitOn(channel.lock,1000);
							// The buffer only grows, to at most 65533 bytes.
							if (dataLength>channel.buffer.length)
								channel.buffer = new byte[dataLength];
							input.readFully(channel.buffer,0,dataLength);
							if (traceSink!=null && traceSink.recordBuffer != null
									&& (Config.captureEnabled || Config.captureAll)
									&& logEnabled) {
								for (int i = 0; i<dataLength; i++) traceSink.recordBuffer.write(channel.buffer[i]);
							}
							channel.bufferPos = 0;
							channel.bufferLength = dataLength;
							channel.bufferReady = true;
							// notify read method
							Config.notifyOn(channel.lock);
						}
						break;
					}
					default: {
						// skip packet of unknown type
						Config.skipBytes(input,packetLength);
						break;
					}
				}
				// count bytes
				if (Config.rawMode) {
					// Adds 3 for the type and length fields, counted only on plain connections.
					Config.bytesReceived += packetLength+3;
					Config.totalTraffic += packetLength+3;
				}
			}
		} catch (Exception e) {
			// connection lost: the channels are closed and the next open connects again
			disconnect();
		} 
		return;
	}
	
	// returns the channel with the passed id or null; closed channels are
	// removed on the way
	private synchronized MuxChannel findChannel(int streamId) {
		MuxChannel channel;
		// look through entire vector array
		for (int index = 0; index < channels.size(); index++) {
			channel = (MuxChannel)channels.elementAt(index);
			// Stepping back after a removal keeps the next channel from being skipped.
			if (channel.state==3) channels.removeElementAt(index--);
			else if (channel.streamId==streamId) return channel;
		}
		return null;
	}
	
	public final int read() {
		byte b;
		// Waits in one-second steps and returns -1 only once the channel is closed with an empty
		// buffer.
		while (!bufferReady) {
			if (state==3) return -1;
			// state 0: the channel was never opened (the connection failed), nothing will come
			if (state==0) return -1;
			Config.waitOn(lock,1000);
		}
		b = buffer[bufferPos++];
		// The drained buffer is freed and the reader thread woken to deliver the next packet.
		// State 2 completes a deferred close here.
		if (bufferPos>=bufferLength) {
			bufferReady = false;
			Config.notifyOn(lock);
			if (state==2) master.closeChannel(streamId,7);
		}
		bytesRead++;
		// Masking gives the 0..255 range that InputStream requires.
		return b & 0xff;
	}
	
	/**
	 * Writes one packet: type byte, payload length + 2 as short, stream id
	 * as short, payload.
	 */
	private synchronized void sendPacket(
			int type, 
			int streamId, 
			byte[] buffer,
			int off, 
			int len) {
		// needsHeader is still true during the first request, so only later requests set the idle
		// deadline.
		try {
			
			// set the idle deadline
			if (!needsHeader && (type==5 || type==1))
				Config.idleCloseTask.startTime = System.currentTimeMillis()+10000L;
			
			output.writeByte(type);
			if (buffer==null) {
				// A packet without payload carries only the stream id, hence length 2.
				output.writeShort(2);
				output.writeShort(streamId);
				Config.bytesSent += 10;
				Config.totalTraffic += 10;
			} else {
				output.writeShort(2+len);
				output.writeShort(streamId);
				output.write(buffer,off,len);
				Config.bytesSent += 10+len-off;
				Config.totalTraffic += 10+len-off; 
			}
			if (!Config.rawMode) {
				Config.flushOutput(true);
				Config.bytesSent += PageLoader.sharedBuffer.size();
				Config.totalTraffic += PageLoader.sharedBuffer.size();
			} else output.flush();
		} catch (Throwable t) {
			// Every failure, checked ones included, reaches the caller unchanged.
			throw rethrow(t);
		}

	}

	// throws the passed exception unchanged, also a checked one
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable be thrown without declaring it. The method
		// never returns, so callers write "throw rethrow(t)".
		throw (T) thrown;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("df");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
