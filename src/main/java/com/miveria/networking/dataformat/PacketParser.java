/*
 * Turns a stream of received byte chunks into packets on its own background thread. Append copies
 * each chunk into a concurrent queue and signals an event. ThreadMain drains the queue into an
 * InputWindow and runs ProcessPacket, a two-state machine that first finds a header with a valid
 * signature and then waits until the whole packet is buffered. Complete packets are split by type
 * and passed to the PacketReceiveHandler, and only that thread touches _state, _header and
 * _buffer.
 */
package com.miveria.networking.dataformat;

import com.miveria.common.ByteArrayHelper;
import com.miveria.common.Log;
import com.miveria.concurrency.AutoResetEvent;
import com.miveria.serialization.Deserializer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PacketParser {

	public interface PacketReceiveHandler 
	{
		void OnInvocationResponseReceived(int invocationId, byte[] payload);

		void OnRemoteEventReceived(int eventType, int eventId, byte[] payload);
	}

	private class ParserState {
		public final static int WAITING_HEADER = 0;
		public final static int RECEIVING_PAYLOAD = 1;
	}

	private boolean _disposed = false;

	private int _state = ParserState.WAITING_HEADER;
	/**
	 * Last accepted header; its Length counts the header bytes too, so the payload size is Length
	 * minus PacketHeader.SIZE.
	 */
	private PacketHeader _header = new PacketHeader();
	private InputWindow _buffer = new InputWindow();

	private PacketReceiveHandler _eventHandler;
	private ConcurrentLinkedQueue<byte[]> _queue;
	private AutoResetEvent _queueEvent;

	private Thread _thread;
	private boolean _isRunning;

	public PacketParser(PacketReceiveHandler handler) {
		_eventHandler = handler;

		_queue = new ConcurrentLinkedQueue<>();
		_queueEvent = new AutoResetEvent(false);

		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadMain();
			}
		});
		_thread.start();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			Dispose();
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Clears the run flag, sets the event so a blocked WaitOne returns, then joins the thread;
	 * later calls do nothing.
	 */
	private void Dispose() {
		if (_disposed) {
			return;
		}

		_isRunning = false;
		_queueEvent.Set();
		try {
			_thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		_disposed = true;
	}

	private void ShiftBuffer(int count) {
		_buffer.Skip(count);
	}

	/**
	 * Tries each offset where a full header still fits, so SIZE + 3 buffered bytes give offsets 0
	 * to 3. A header is accepted only if its Length is at least SIZE, because a packet cannot be
	 * shorter than its header. Returns -1 when fewer than SIZE bytes are buffered or no acceptable
	 * header is found.
	 */
	private int SearchHeader() {
		if (_buffer.Length() >= PacketHeader.SIZE) {
			for (int offset = 0; offset < _buffer.Length() - PacketHeader.SIZE + 1; offset++) {
				byte[] headerArray = _buffer.ToByteArray(offset, PacketHeader.SIZE);
				if (PacketHeader.VerifySignature(headerArray)) 
				{
					// Only the bytes ahead of the header are dropped, so the header stays at the
					// window front and the payload is later read from offset SIZE.
					ShiftBuffer(offset);
					_header = Deserializer.ReadSerializable(PacketHeader.class, headerArray);
					if (_header.Length >= PacketHeader.SIZE) {
						return offset;
					}
				}
			}
		}

		return -1;
	}

	private void ProcessPacket() {
		while (true) {
			switch (_state) {
			case ParserState.WAITING_HEADER:
				if (SearchHeader() >= 0) {
					_state = ParserState.RECEIVING_PAYLOAD;
					continue;
				}
				return;

			case ParserState.RECEIVING_PAYLOAD:
				// Example: Length = SIZE + 9 gives a 9-byte payload copied from offset SIZE, then
				// SIZE + 9 bytes are dropped.
				if (_buffer.Length() >= _header.Length) {
					int payloadSize = _header.Length - PacketHeader.SIZE;
					int packetType = _header.Type;
					byte[] payload = _buffer.ToByteArray(PacketHeader.SIZE, payloadSize);

					// The window is shifted and the state reset before notifying, so the handler
					// runs with the parser already at the next packet.
					ShiftBuffer(_header.Length);
					_state = ParserState.WAITING_HEADER;
					NotifyPacketReceived(packetType, payload);
					continue;
				}
				return;
			}
		}
	}

	private void NotifyPacketReceived(int packetType, byte[] payload) {
		Log.Info("packetType: %d, payload: %d bytes", packetType, payload.length);
		switch (packetType) {
		case PacketType.INVOCATION_REQUEST:
			throw new UnsupportedOperationException("Parsing an invocation request is not supported on client side.");

		case PacketType.INVOCATION_RESPONSE:
        {
            // The payload begins with an InvocationResponseHeader, and the handler gets the array
            // shifted by that header's size. REMOTE_EVENT works the same way with
            // RemoteEventHeader.
            InvocationResponseHeader header = Deserializer.ReadSerializable(InvocationResponseHeader.class, payload);
            if (_eventHandler != null) {
                byte[] trimmedPayload =  ByteArrayHelper.ShiftArray(payload, -InvocationResponseHeader.SIZE);
                _eventHandler.OnInvocationResponseReceived(header.InvocationId, trimmedPayload);
            }
        }
        break;

		case PacketType.REMOTE_EVENT:
        {
            RemoteEventHeader header = Deserializer.ReadSerializable(RemoteEventHeader.class, payload);
            if (_eventHandler != null) {
                byte[] trimmedPayload = ByteArrayHelper.ShiftArray(payload, -RemoteEventHeader.SIZE);
                _eventHandler.OnRemoteEventReceived(header.EventType, header.EventId, trimmedPayload);
            }
        }
        break;

		case PacketType.REMOTE_EVENT_ACKNOWLEDGEMENT:
			throw new UnsupportedOperationException("Parsing a remote event acknowledgement is not supported on client side.");

		default:
			throw new UnsupportedOperationException("Packet type is out of range.");
		}
	}

	/**
	 * After each wakeup the loop drains every queued chunk, so several Append calls between
	 * wakeups are all parsed in order. The flag is checked right after waking, so Dispose stops
	 * the loop without parsing.
	 */
	private void ThreadMain()
	{
		_isRunning = true;
		while (_isRunning)
		{
			_queueEvent.WaitOne();
			Log.Info("Packet Parser queue event signaled (isRunning: %s).", _isRunning ? "true" : "false");
			if (!_isRunning) {
				break;
			}

			while (true) {
				byte[] chunk = _queue.poll();
				if (chunk == null) {
					break;
				}

				_buffer.Append(chunk, chunk.length);
				ProcessPacket();
			}
		}

		_isRunning = false;
	}

	/**
	 * Copies the first len bytes so the caller can reuse data; a len of zero or less queues
	 * nothing and wakes nothing.
	 */
	public void Append(byte[] data, int len) {
		Log.Info("Data received (%d bytes)", len);
		Log.Info("Data: %s", Log.GetPrintableCharacters(data));

		byte[] trimmedData = null;

		// First, wrap data into a trimmed byte buffer...
		if (len > 0) {
			trimmedData = new byte[len];
			ByteArrayHelper.CopyArray(trimmedData, 0, data, 0, len);
		}

		// ... and add it to the incoming packet queue
		if (trimmedData != null) {
			_queue.add(trimmedData);
			Log.Info("Data added to incoming packet queue. New queue size: %d", _queue.size());
			_queueEvent.Set();
		}
	}
}
