/*
 * Keeps one TLS connection to a fixed host and port and runs a request/response and event protocol
 * over it. Outgoing calls are JSON-encoded, framed by PacketBuilder and written on a two-thread
 * executor, and SendAsync returns an invocation task that stays pending until PacketParser reports
 * a response with the same invocation id. A dedicated read thread, started by the constructor,
 * sleeps on _connectedEvent until NotifyConnected releases it, then feeds each chunk it reads to
 * the parser. The parser's callbacks either complete invocations or hand remote events to
 * listeners, together with an acknowledgement that is sent back once completed. The socket,
 * streams and connection state are written from the caller's thread, the executor and the read
 * thread.
 */
package com.miveria.networking;

import com.google.gson.Gson;
import com.miveria.common.ByteArrayHelper;
import com.miveria.common.EventSource;
import com.miveria.common.Log;
import com.miveria.concurrency.AutoResetEvent;
import com.miveria.concurrency.Task;
import com.miveria.concurrency.TaskCompletionSource;
import com.miveria.core.AtomicState;
import com.miveria.core.IAtomicState;
import com.miveria.core.closure.Action0;
import com.miveria.networking.dataformat.PacketBuilder;
import com.miveria.networking.dataformat.PacketParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public class SocketContext
{
    /**
     * Each method is called in a loop over the current listeners. OnDisconnect fires after a real
     * disconnect and also when a connect attempt fails or is canceled, so it can arrive without a
     * preceding OnConnect.
     */
    public interface SocketContextEventHandler
    {
        void OnConnect(SocketContext context);
        void OnDisconnect(SocketContext context);
        /**
         * A reply reaches the server only after eventAcknowledgement's task completes
         * successfully, and its result is then sent as the acknowledgement payload. A faulted or
         * canceled acknowledgement sends nothing.
         */
        void OnRemoteEventReceive(SocketContext context, int eventType, int eventId, Object[] args, RemoteEventAcknowledgement eventAcknowledgement);
    }

    /**
     * Upper bound on the bytes taken by one socket read; each read returns a fresh array trimmed
     * to the count actually read.
     */
    private static final int CHUNK_SIZE = 8192;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private final Gson _gson = new Gson();
    /**
     * Holds a ClientConnectionState. The read thread checks it for CONNECTED before treating an
     * empty read as a remote close.
     */
    private AtomicState _connectionState;

    private EventSource<SocketContextEventHandler> _eventSource;

    private Thread _thread;

    /**
     * Auto-reset gate for the read thread. NotifyConnected opens it once per connection, and the
     * read thread reopens it after each non-empty chunk, so after an empty read the thread blocks
     * until the next successful connect.
     */
    private AutoResetEvent _connectedEvent;
    /**
     * Two worker threads shared by connect and write jobs; further jobs queue while both are busy.
     */
    private ExecutorService _executor;

    private String _remoteHost;
    private int _remotePort;
    private SSLSocket _socket;
    private InputStream _inputStream;
    private OutputStream _outputStream;

    private PacketParser _packetParser;
    private InvocationQueue _invocations;
    private boolean _isRunning;

    public SocketContext(String remoteHost, int remotePort)
    {
        _connectionState = new AtomicState(ClientConnectionState.DISCONNECTED);

        _remoteHost = remoteHost;
        _remotePort = remotePort;

        _eventSource = new EventSource<>();

        _connectedEvent = new AutoResetEvent(false);

        _executor = Executors.newFixedThreadPool(2);

        // Pending invocations are held here under the ids handed out by Add, which
        // CompleteInvocation receives back from incoming responses.
        _invocations = new InvocationQueue(SocketContext.this);
        _packetParser = new PacketParser(new PacketParser.PacketReceiveHandler() {
            @Override
            public void OnInvocationResponseReceived(int invocationId, byte[] payload)
            {
                Log.Info("Invocation response received: %s", new String(payload, UTF8_CHARSET));

                // The response payload is a JSON array whose elements become the invocation's
                // result array; a null payload completes it with an empty array.
                ArrayList results = ParsePacketPayload(payload);
                _invocations.CompleteInvocation(invocationId, results.toArray());
            }

            @Override
            public void OnRemoteEventReceived(int eventType, int eventId, byte[] payload)
            {
                Log.Info("Remote event received: %s", new String(payload, UTF8_CHARSET));

                final ArrayList args = ParsePacketPayload(payload);
                // The acknowledgement carries the incoming event id, so the reply packet reuses
                // that same id.
                final RemoteEventAcknowledgement eventAck = new RemoteEventAcknowledgement(eventId);

                // The continuation is attached before any listener sees the acknowledgement, so it
                // is already in place if a listener completes it during the call.
                eventAck.Task().ContinueWith(new Action0<Task>() {
                    @Override
                    public void invoke(Task task)
                    {
                        if (task.IsFaulted() || task.IsCanceled())
                        {
                            return;
                        }

                        SendEventAck(eventAck.EventId(), eventAck.Task().Result());
                    }
                });

                // args.toArray() runs once per listener, so each listener gets its own array and
                // can change it without affecting the others.
                for (SocketContextEventHandler listener : _eventSource.GetListeners())
                    listener.OnRemoteEventReceive(SocketContext.this, eventType, eventId, args.toArray(), eventAck);
            }
        });

        // The read thread starts at construction but blocks on _connectedEvent until the first
        // successful connect.
        _thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                ThreadMain();
            }
        });

        _thread.start();
    }

    public EventSource<SocketContextEventHandler> GetEventSource()
    {
        return _eventSource;
    }

    /**
     * Turns a UTF-8 JSON array into a list. With Gson's defaults, JSON numbers come back as
     * Double, so a value sent as 5 arrives as 5.0.
     */
    private ArrayList ParsePacketPayload(byte[] payload)
    {
        if (payload != null)
        {
            String json = new String(payload, UTF8_CHARSET);
            return new Gson().fromJson(json, ArrayList.class);
        }

        return new ArrayList();
    }

    /**
     * Returns at once; the outcome arrives later through OnConnect or OnDisconnect, and a failed
     * attempt leaves the state DISCONNECTED.
     */
    public void Connect()
    {
        ConnectionLoggerFactory.getInstance().Info("Connecting...");

        // CONNECTING is set before the async job runs, so readers see it straight away.
        _connectionState.set(ClientConnectionState.CONNECTING);
        Task<Boolean> connectTask = ConnectAsync();
        connectTask.ContinueWith(new Action0<Task<Boolean>>() {
            @Override
            public void invoke(Task<Boolean> task)
            {
                // A fault covers any exception from the connect job, including hitting the 5000 ms
                // connect timeout.
                if (task.IsFaulted() || task.IsCanceled())
                {
                    NotifyDisconnected();
                    return;
                }

                NotifyConnected();
            }
        });
    }

    /**
     * Can be called from the caller's thread or from the read thread after an empty read.
     * Listeners get OnDisconnect even if close throws, because the notification sits in the
     * finally block.
     */
    public void Disconnect()
    {
        ConnectionLoggerFactory.getInstance().Info("Disconnecting...");

        // DISCONNECTING holds only until NotifyDisconnected in the finally block sets DISCONNECTED.
        _connectionState.set(ClientConnectionState.DISCONNECTING);

        try
        {
            if (_socket != null)
                _socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Clearing the reference lets the read thread see, once its read returns, that this
            // socket was closed on purpose.
            _socket = null;
            NotifyDisconnected();
        }
    }

    public IAtomicState GetConnectionState()
    {
        return _connectionState;
    }

    /**
     * The state becomes CONNECTED before the read thread is released, so its empty-read check sees
     * CONNECTED for the live socket.
     */
    private void NotifyConnected()
    {
        ConnectionLoggerFactory.getInstance().Info("Connected");

        _connectionState.set(ClientConnectionState.CONNECTED);
        _connectedEvent.Set();

        for (SocketContextEventHandler listener : _eventSource.GetListeners())
            listener.OnConnect(this);
    }

    private void NotifyDisconnected()
    {
        ConnectionLoggerFactory.getInstance().Info("Disconnected");

        _connectionState.set(ClientConnectionState.DISCONNECTED);

        for (SocketContextEventHandler listener : _eventSource.GetListeners())
            listener.OnDisconnect(this);
    }

    /**
     * Blocks until the stream yields data. It returns an empty array when the stream is null, when
     * the read throws (bytesRead stays 0), or when the stream has ended (read returns -1), and
     * callers cannot tell these cases apart.
     */
    private byte[] ReadAvailableData()
    {
        ConnectionLoggerFactory.getInstance().Info("Entering  ReadAvailableData...");

        int bytesRead = 0;
        byte[] buffer;

        if (_inputStream != null)
        {
            buffer = new byte[CHUNK_SIZE];

            try
            {
                bytesRead = _inputStream.read(buffer);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (bytesRead > 0)
            {
                byte[] data = new byte[bytesRead];

                // Trims the 8192-byte buffer to what arrived; for example, a 300-byte read yields
                // a 300-byte array.
                ByteArrayHelper.CopyArray(data, 0, buffer, 0, bytesRead);

                ConnectionLoggerFactory.getInstance().Info("Completing ReadAvailableData... [%s]", Log.GetPrintableCharacters(data));
                return data;
            }
        }

        ConnectionLoggerFactory.getInstance().Info("Completing ReadAvailableData... []");
        return new byte[0];
    }

    private void ThreadMain()
    {
        _isRunning = true;

        while (_isRunning)
        {
            _connectedEvent.WaitOne();

            if (!_isRunning)
                break;

            // Captured before the blocking read so it can be compared with _socket afterwards. A
            // Disconnect sets _socket to null and a reconnect replaces it, and either one makes
            // the comparison fail.
            SSLSocket socket = _socket;
            byte[] data = ReadAvailableData();

            if (data.length == 0)
            {
                // Disconnect remote client, no more data available, unless that socket is already
                // being disconnected (a Disconnect call ends the blocked read too)
                if (_connectionState.get() == ClientConnectionState.CONNECTED && socket == _socket)
                    Disconnect();
            }
            else if (data.length > 0)
            {
                _packetParser.Append(data, data.length);
                // Reopens the gate so the next iteration reads again without waiting for another
                // connect.
                _connectedEvent.Set();
            }
        }

        _isRunning = false;
    }

    /**
     * Serializes the arguments as one JSON array in UTF-8; for example, ("abc", 3) becomes
     * ["abc",3]. An encoding failure yields an empty payload.
     */
    private byte[] GetJsonData(Object... params)
    {
        byte[] result;
        String json = _gson.toJson(params);

        try
        {
            result = json.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            result = new byte[0];
        }

        return result;
    }

    /**
     * Creates and connects the socket on the executor and reports the result through a task. The
     * streams are stored before SetResult, so NotifyConnected and later writes find them set.
     */
    private Task<Boolean> ConnectAsync()
    {
        ConnectionLoggerFactory.getInstance().Info("Entering ConnectAsync...");

        final TaskCompletionSource<Boolean> connectTaskSource = new TaskCompletionSource<>();
        final Runnable connectJob = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // Loading with null creates an empty key store of the platform default type,
                    // which is handed to SecureCallSslSocketFactory.
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);

                    SecureCallSslSocketFactory sslFactory = new SecureCallSslSocketFactory(keyStore);

                    _socket = (SSLSocket)sslFactory.createSocket();
                    InetSocketAddress socketAddress = new InetSocketAddress(_remoteHost, _remotePort);
                    // The connect timeout is 5000 ms; on timeout or any other exception the task
                    // is faulted and Connect's continuation reports a disconnect.
                    _socket.connect(socketAddress, 5000);

                    _inputStream = _socket.getInputStream();
                    _outputStream = _socket.getOutputStream();

                    ConnectionLoggerFactory.getInstance().Info("Completing connectTaskSource...");
                    connectTaskSource.SetResult(true);
                }
                catch (Exception e)
                {
                    connectTaskSource.SetException(e);
                    e.printStackTrace();
                }
            }
        };

        _executor.submit(connectJob);

        return connectTaskSource.Task();
    }

    /**
     * Reads one chunk on the executor and completes with a trimmed copy. At end of stream
     * bytesRead is -1, so allocating the copy throws and the task is faulted.
     */
    private Task<byte[]> ReadAsync()
    {
        ConnectionLoggerFactory.getInstance().Info("Entering ReadAsync...");

        final TaskCompletionSource<byte[]> readTaskSource = new TaskCompletionSource<>();
        final Runnable readJob = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int bytesRead = _inputStream.read(buffer);

                    byte[] result = new byte[bytesRead];
                    System.arraycopy(buffer, 0, result, 0, bytesRead);

                    ConnectionLoggerFactory.getInstance().Info("Completing readTaskSource...");
                    readTaskSource.SetResult(result);
                }
                catch (Exception e)
                {
                    readTaskSource.SetException(e);
                    e.printStackTrace();
                }
            }
        };

        _executor.submit(readJob);

        return readTaskSource.Task();
    }

    /**
     * Writes the whole buffer on the executor. Any exception, including a null _outputStream
     * before the first connect, faults the task.
     */
    private Task<Void> WriteAsync(final byte[] buffer)
    {
        ConnectionLoggerFactory.getInstance().Info("Entering WriteAsync... [%s]", Log.GetPrintableCharacters(buffer));

        final TaskCompletionSource<Void> writeTaskSource = new TaskCompletionSource<>();
        final Runnable writeJob = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    _outputStream.write(buffer);

                    ConnectionLoggerFactory.getInstance().Info("Completing writeTaskSource...");
                    writeTaskSource.SetResult(null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    writeTaskSource.SetException(e);
                }
            }
        };

        _executor.submit(writeJob);

        return writeTaskSource.Task();
    }

    /**
     * The invocation is registered before the write, so its id can go into the request header and
     * a response that arrives early finds it pending. A successful write completes nothing; the
     * returned task waits for the matching response.
     */
    public Task<Object[]> SendAsync(int methodType, Object... args)
    {
        ConnectionLoggerFactory.getInstance().Info("Entering SendAsync... (Method Type: %d)", methodType);

        final SocketInvocation invocation = _invocations.Add();

        byte[] jsonData = GetJsonData(args);
        byte[] packetData = PacketBuilder.CreateInvocationRequest(methodType, invocation.InvocationId(), jsonData).GetCompleteData();
        final Task<Void> writeTask = WriteAsync(packetData);

        writeTask.ContinueWith(new Action0<Task<Void>>()
        {
            @Override
            public void invoke(Task<Void> task)
            {
                // Only a write fault or cancellation ends the invocation here, marking it failed
                // with the write's exception or canceled.
                if (writeTask.IsFaulted())
                {
                    _invocations.FailInvocation(invocation.InvocationId(), writeTask.Exception());
                    return;
                }

                if (writeTask.IsCanceled())
                {
                    _invocations.CancelInvocation(invocation.InvocationId());
                    return;
                }
            }
        });

        return invocation.Task();
    }

    /**
     * The write task is not observed, so a failed acknowledgement shows up only as a stack trace
     * printed by the write job.
     */
    public void SendEventAck(int eventId, Object... args)
    {
        ConnectionLoggerFactory.getInstance().Info("Entering SendEventAck... (Event Id: %d)", eventId);

        byte[] jsonData = GetJsonData(args);
        byte[] packetData = PacketBuilder.CreateRemoteEventAcknowledgement(eventId, jsonData).GetCompleteData();

        WriteAsync(packetData);
    }
}
