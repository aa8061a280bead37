// Stand-in for the app's signalling server: a small TLS server on this machine that speaks the app's
// own packet format (networking.dataformat) and routes the app's invocations between registered
// clients. Compiled with the tests; tests start it in-process, the start command through main().
package com.miveria.server;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miveria.models.PushConfirmationResult;
import com.miveria.networking.dataformat.InvocationRequestHeader;
import com.miveria.networking.dataformat.LoginResult;
import com.miveria.networking.dataformat.PacketBuilder;
import com.miveria.networking.dataformat.PacketHeader;
import com.miveria.networking.dataformat.PacketType;
import com.miveria.networking.dataformat.RemoteEvent;
import com.miveria.networking.dataformat.RemoteEventAcknowledgementHeader;
import com.miveria.networking.dataformat.RemoteMethod;
import com.miveria.serialization.Deserializer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Keeps registered clients (number, access token, device token, subscription transactions), open
 * connections and call sessions. Invocations of one connection are answered in order; an
 * invocation that waits for the other side's acknowledgement waits at most ACK_TIMEOUT_SECONDS.
 * Usage: {@code new SignallingServer(0, 0).start()}, then point the app at 127.0.0.1 and
 * {@link #getPort()}; {@link #stop()} closes everything.
 */
public class SignallingServer {
    private static final File KEY_STORE = new File("target/signalling-server.p12");
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final long ACK_TIMEOUT_SECONDS = 30;
    private static final String PUSH_SENDER = "signalling-server";
    private static final Gson GSON = new Gson();
    private static final UUID NO_SESSION = new UUID(0, 0);

    private final int _requestedPort;
    private final int _minimumBuild;
    private final SecureRandom _random = new SecureRandom();

    private final Map<String, Client> _clientsByNumber = new HashMap<>();
    private final Map<String, Client> _clientsByToken = new HashMap<>();
    private final Map<UUID, Session> _sessions = new HashMap<>();
    private final Map<UUID, Client> _pushRecipients = new ConcurrentHashMap<>();
    private final Set<Connection> _connections = ConcurrentHashMap.newKeySet();

    private SSLServerSocket _serverSocket;
    private Thread _acceptThread;
    private volatile CountDownLatch _answersHeld = new CountDownLatch(0);

    private static class Client {
        String number;
        String accessToken;
        String deviceToken;
        final Set<String> transactions = new HashSet<>();
        Connection connection;
    }

    private static class Session {
        final UUID id = UUID.randomUUID();
        final Client caller;
        final Client callee;
        boolean waitingForPushConfirmation;

        Session(Client caller, Client callee) {
            this.caller = caller;
            this.callee = callee;
        }

        Client other(Client client) {
            return client == caller ? callee : caller;
        }
    }

    /**
     * @param port the TCP port to listen on (0 picks a free one, see getPort)
     * @param minimumBuild logins with a lower BuildNumber are answered 2 (update needed)
     */
    public SignallingServer(int port, int minimumBuild) {
        _requestedPort = port;
        _minimumBuild = minimumBuild;
    }

    /** Arguments: port [minimum build]. Runs until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int minimumBuild = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        SignallingServer server = new SignallingServer(port, minimumBuild).start();
        System.out.println("Signalling stand-in listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }

    public synchronized SignallingServer start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(ensureKeyStore())) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        // The JVM's default TLS provider: under Robolectric that is Conscrypt, as on the app's side.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        _serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory()
                .createServerSocket(_requestedPort, 50, InetAddress.getLoopbackAddress());
        final SSLServerSocket serverSocket = _serverSocket;
        _acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        new Connection(serverSocket.accept()).start();
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            log("accept failed: %s", e);
                        }
                    }
                }
            }
        }, "signalling-accept");
        _acceptThread.setDaemon(true);
        _acceptThread.start();
        return this;
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public synchronized void stop() {
        try {
            if (_serverSocket != null) {
                _serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Connection connection : _connections) {
            connection.close();
        }
    }

    /** Closes every open connection from the server's side; the server keeps listening. */
    public void dropConnections() {
        for (Connection connection : _connections) {
            connection.close();
        }
    }

    /**
     * Holds every invocation's answer, in order, until the returned latch is counted down (at most
     * ten seconds): a network slower than the client's own work.
     */
    public CountDownLatch holdAnswers() {
        _answersHeld = new CountDownLatch(1);
        return _answersHeld;
    }

    /** A self-signed key for 127.0.0.1/localhost, made once with keytool. */
    private static synchronized File ensureKeyStore() throws IOException {
        if (KEY_STORE.isFile()) {
            return KEY_STORE;
        }
        File dir = KEY_STORE.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File temp = new File(dir, "signalling-server-" + UUID.randomUUID() + ".p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String password = new String(KEY_STORE_PASSWORD);
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", temp.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        try {
            byte[] output = readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Another process may have made one meanwhile; either key does.
        Files.move(temp.toPath(), KEY_STORE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return KEY_STORE;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void log(String format, Object... args) {
        System.out.println("[signalling stand-in] " + String.format(Locale.ROOT, format, args));
    }

    // ---- one client connection ----

    private class Connection {
        private final Socket _socket;
        private final OutputStream _out;
        private final DataInputStream _in;
        private final ExecutorService _invocations =
                Executors.newSingleThreadExecutor(daemonThreads("signalling-invocations"));
        private final Map<Integer, CompletableFuture<JsonArray>> _pendingAcks = new ConcurrentHashMap<>();
        private final AtomicInteger _nextEventId = new AtomicInteger();
        /** The client this connection logged in as; guarded by the server. */
        Client client;

        Connection(Socket socket) throws IOException {
            _socket = socket;
            _out = socket.getOutputStream();
            _in = new DataInputStream(socket.getInputStream());
        }

        void start() {
            _connections.add(this);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            }, "signalling-connection");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try {
                byte[] head = new byte[PacketHeader.SIZE];
                while (true) {
                    _in.readFully(head);
                    if (!PacketHeader.VerifySignature(head)) {
                        log("bad packet signature, closing");
                        break;
                    }
                    PacketHeader header = Deserializer.ReadSerializable(PacketHeader.class, head);
                    byte[] body = new byte[header.Length - PacketHeader.SIZE];
                    _in.readFully(body);

                    if (header.Type == PacketType.INVOCATION_REQUEST) {
                        final InvocationRequestHeader request =
                                Deserializer.ReadSerializable(InvocationRequestHeader.class, body);
                        final JsonArray args = parsePayload(body, InvocationRequestHeader.SIZE);
                        _invocations.execute(new Runnable() {
                            @Override
                            public void run() {
                                answer(request.InvocationId, request.MethodType, args);
                            }
                        });
                    } else if (header.Type == PacketType.REMOTE_EVENT_ACKNOWLEDGEMENT) {
                        RemoteEventAcknowledgementHeader ack =
                                Deserializer.ReadSerializable(RemoteEventAcknowledgementHeader.class, body);
                        CompletableFuture<JsonArray> pending = _pendingAcks.remove(ack.EventId);
                        if (pending != null) {
                            pending.complete(parsePayload(body, RemoteEventAcknowledgementHeader.SIZE));
                        }
                    }
                }
            } catch (IOException e) {
                // end of stream or closed
            } finally {
                close();
            }
        }

        private void answer(int invocationId, int method, JsonArray args) {
            Object[] result;
            try {
                _answersHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            try {
                result = invoke(this, method, args.size() > 0 ? args.get(0) : null);
            } catch (RuntimeException e) {
                log("method %d failed: %s", method, e);
                result = new Object[0];
            }
            write(PacketBuilder.CreateInvocationResponse(invocationId, json(result)).GetCompleteData());
        }

        /** Sends a remote event; the returned future gets the acknowledgement's payload. */
        CompletableFuture<JsonArray> sendEvent(int eventType, Object arg) {
            int eventId = _nextEventId.getAndIncrement();
            CompletableFuture<JsonArray> ack = new CompletableFuture<>();
            _pendingAcks.put(eventId, ack);
            byte[] packet = PacketBuilder.CreateRemoteEvent(eventType, eventId, json(new Object[] { arg })).GetCompleteData();
            if (!write(packet)) {
                _pendingAcks.remove(eventId);
                ack.completeExceptionally(new IOException("connection closed"));
            }
            return ack;
        }

        private synchronized boolean write(byte[] packet) {
            try {
                _out.write(packet);
                _out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            if (!_connections.remove(this)) {
                return;
            }
            synchronized (SignallingServer.this) {
                if (client != null && client.connection == this) {
                    client.connection = null;
                }
                client = null;
            }
            for (CompletableFuture<JsonArray> pending : _pendingAcks.values()) {
                pending.completeExceptionally(new IOException("connection closed"));
            }
            _invocations.shutdown();
            try {
                _socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static JsonArray parsePayload(byte[] body, int offset) {
        if (body.length <= offset) {
            return new JsonArray();
        }
        String text = new String(Arrays.copyOfRange(body, offset, body.length), StandardCharsets.UTF_8);
        JsonElement element = JsonParser.parseString(text);
        return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static byte[] json(Object[] args) {
        return GSON.toJson(args).getBytes(StandardCharsets.UTF_8);
    }

    // ---- routing ----

    /** Answers one invocation (RemoteMethod numbers); the array is the response payload. */
    private Object[] invoke(Connection connection, int method, JsonElement request) {
        JsonObject body = request != null && request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        Client me;
        synchronized (this) {
            me = connection.client;
        }
        log("method %d from %s", method, me != null ? me.number : "(not logged in)");

        switch (method) {
            case RemoteMethod.HELLO:
                return new Object[] { true };
            case RemoteMethod.REGISTER_REQUEST:
                return new Object[] { register(text(body, "DeviceToken")) };
            case RemoteMethod.LOGIN_REQUEST:
                return new Object[] { object("Result", login(connection, body)) };
            case 4: // BEGIN_CALL_SESSION
                return new Object[] { beginCallSession(me, normalize(text(body, "CalleeNumber"))) };
            case RemoteMethod.MAKE_CALL:
                return new Object[] { object("Result", makeCall(me, uuid(body, "CallSessionId"))) };
            case RemoteMethod.CALL_ANSWER:
                int answer = callAnswer(me, uuid(body, "CallSessionId"), integer(body, "AnswerType"), text(body, "Payload"));
                return new Object[] { object("Result", answer) };
            case RemoteMethod.OFFER:
                return offer(me, uuid(body, "CallSessionId"), text(body, "OfferDescription"));
            case RemoteMethod.CANDIDATE:
                forwardCandidate(me, uuid(body, "CallSessionId"), text(body, "CandidateDescription"));
                return new Object[0];
            case RemoteMethod.CALL_END:
                endCall(me, uuid(body, "CallSessionId"));
                return new Object[0];
            case 10: // SUBSCRIPTION
                boolean numberChanged = subscription(connection, me, body.getAsJsonArray("Transactions"));
                return new Object[] { object("NumberChanged", numberChanged) };
            case RemoteMethod.PUSH_CONFIRMATION:
                return pushConfirmation(me, body);
            case RemoteMethod.CHECK_NUMBER:
                return new Object[] { object("Result", checkNumber(me, normalize(text(body, "Number")))) };
            case RemoteMethod.GET_NUMBER:
                return new Object[] { object("Success", getNumber(me, normalize(text(body, "Number")))) };
            case 15: // SEND_PROMO_CODE: no key is made for the purchase check
                return new Object[] { object("Success", false) };
            case RemoteMethod.SEND_MESSAGE:
                sendMessage(me, normalize(text(body, "Number")), text(body, "Message"));
                return new Object[0];
            default:
                return new Object[0];
        }
    }

    private synchronized JsonObject register(String deviceToken) {
        Client client = new Client();
        do {
            client.number = String.format("%08X", _random.nextInt());
        } while (_clientsByNumber.containsKey(client.number));
        client.accessToken = UUID.randomUUID().toString();
        client.deviceToken = deviceToken;
        _clientsByNumber.put(client.number, client);
        _clientsByToken.put(client.accessToken, client);
        return object("SecureCallNumber", client.number, "AccessToken", client.accessToken);
    }

    private synchronized int login(Connection connection, JsonObject body) {
        if (integer(body, "BuildNumber") < _minimumBuild) {
            return LoginResult.NEEDUPDATE;
        }
        Client client = _clientsByToken.get(text(body, "AccessToken"));
        if (client == null) {
            return LoginResult.INVALID;
        }
        String deviceToken = text(body, "DeviceToken");
        if (deviceToken != null && !deviceToken.isEmpty()) {
            client.deviceToken = deviceToken;
        }
        if (connection.client != null && connection.client.connection == connection) {
            connection.client.connection = null;
        }
        connection.client = client;
        client.connection = connection;
        return LoginResult.SUCCESS;
    }

    /** Refusals carry the empty session id: the app drops an answer without any CallSessionId. */
    private synchronized JsonObject beginCallSession(Client me, String calleeNumber) {
        if (me == null) {
            return object("Result", 0, "CallSessionId", NO_SESSION);
        }
        if (me.transactions.isEmpty()) {
            return object("Result", 3, "CallSessionId", NO_SESSION);
        }
        Client callee = _clientsByNumber.get(calleeNumber);
        if (callee == null) {
            return object("Result", 2, "CallSessionId", NO_SESSION);
        }
        Session session = new Session(me, callee);
        _sessions.put(session.id, session);
        return object("Result", 1, "CallSessionId", session.id);
    }

    /** 1 reached, 2 busy, 3 rejected, 4 unreachable; 0 for an unknown session. */
    private int makeCall(Client me, UUID sessionId) {
        Session session;
        Connection calleeConnection;
        synchronized (this) {
            session = _sessions.get(sessionId);
            if (me == null || session == null || session.caller != me) {
                return 0;
            }
            calleeConnection = session.callee.connection;
        }
        JsonObject callEvent = object("CallSessionId", session.id, "CallerNumber", me.number);

        int result = 4;
        if (calleeConnection != null) {
            JsonElement ack = awaitAck(calleeConnection.sendEvent(RemoteEvent.CALL_REQUEST, callEvent));
            if (ack != null && ack.isJsonObject() && ack.getAsJsonObject().has("Result")) {
                result = integer(ack.getAsJsonObject(), "Result");
            }
        }
        if (result == 4) {
            String deviceToken;
            boolean pushed;
            synchronized (this) {
                deviceToken = session.callee.deviceToken;
                pushed = deviceToken != null && !deviceToken.isEmpty();
                session.waitingForPushConfirmation = pushed;
            }
            if (pushed) {
                push(session.callee, RemoteEvent.CALL_REQUEST, callEvent);
                result = 1;
            }
        }
        if (result != 1) {
            dropSession(session);
        }
        return result;
    }

    /**
     * Forwards the callee's answer (1 accept, 2 decline) and its payload (a reject message) to the
     * caller: 1 when delivered, else 2.
     */
    private int callAnswer(Client me, UUID sessionId, int answerType, String payload) {
        Session session;
        Connection callerConnection;
        synchronized (this) {
            session = _sessions.get(sessionId);
            if (me == null) {
                return 0;
            }
            if (session == null || session.callee != me) {
                return 2;
            }
            callerConnection = session.caller.connection;
        }
        if (answerType != 1) {
            dropSession(session);
        }
        if (callerConnection == null) {
            dropSession(session);
            return 2;
        }
        callerConnection.sendEvent(RemoteEvent.CALL_ANSWER, object("CallSessionId", session.id, "AnswerType", answerType, "Payload", payload));
        return 1;
    }

    /** Forwards the offer to the other side and answers with the answer SDP it acknowledges. */
    private Object[] offer(Client me, UUID sessionId, String offerDescription) {
        Connection other = otherConnection(me, sessionId);
        if (other == null) {
            return new Object[0];
        }
        JsonElement ack = awaitAck(other.sendEvent(RemoteEvent.OFFER, object("CallSessionId", sessionId, "OfferDescription", offerDescription)));
        if (ack == null || !ack.isJsonObject()) {
            return new Object[0];
        }
        return new Object[] { object("AnswerDescription", text(ack.getAsJsonObject(), "AnswerDescription")) };
    }

    private void forwardCandidate(Client me, UUID sessionId, String candidateDescription) {
        Connection other = otherConnection(me, sessionId);
        if (other != null) {
            other.sendEvent(RemoteEvent.CANDIDATE, object("CallSessionId", sessionId, "CandidateDescription", candidateDescription));
        }
    }

    private synchronized Connection otherConnection(Client me, UUID sessionId) {
        Session session = _sessions.get(sessionId);
        if (me == null || session == null || (session.caller != me && session.callee != me)) {
            return null;
        }
        return session.other(me).connection;
    }

    private void endCall(Client me, UUID sessionId) {
        Session session;
        Client other;
        Connection otherConnection;
        synchronized (this) {
            session = _sessions.get(sessionId);
            if (me == null || session == null || (session.caller != me && session.callee != me)) {
                return;
            }
            _sessions.remove(sessionId);
            other = session.other(me);
            otherConnection = other.connection;
        }
        JsonObject endCallEvent = object("CallSessionId", sessionId, "Reason", 0);
        if (otherConnection != null) {
            otherConnection.sendEvent(RemoteEvent.CALL_END, endCallEvent);
        } else if (other.deviceToken != null && !other.deviceToken.isEmpty()) {
            push(other, RemoteEvent.CALL_END, endCallEvent);
        }
    }

    /**
     * Records the transactions. One already recorded for another number is offered to the client
     * (event 7 with that number); when the client acknowledges true it takes over that number.
     */
    private boolean subscription(Connection connection, Client me, JsonArray transactions) {
        if (me == null || transactions == null) {
            return false;
        }
        boolean numberChanged = false;
        for (JsonElement element : transactions) {
            String transactionId = text(element.getAsJsonObject(), "TransactionId");
            if (transactionId == null) {
                continue;
            }
            Client owner;
            synchronized (this) {
                owner = ownerOf(transactionId);
                if (owner == null || owner == me) {
                    me.transactions.add(transactionId);
                    continue;
                }
            }
            JsonElement ack = awaitAck(connection.sendEvent(7, GSON.toJson(object("Number", owner.number))));
            if (ack != null && ack.isJsonPrimitive() && ack.getAsJsonPrimitive().isBoolean() && ack.getAsBoolean()) {
                synchronized (this) {
                    if (_clientsByNumber.get(owner.number) == owner) {
                        moveTo(me, owner.number);
                        me.transactions.addAll(owner.transactions);
                        numberChanged = true;
                    }
                }
            }
        }
        return numberChanged;
    }

    private Client ownerOf(String transactionId) {
        for (Client client : _clientsByNumber.values()) {
            if (client.transactions.contains(transactionId)) {
                return client;
            }
        }
        return null;
    }

    /** Moves the client to the number, dropping the client that held it before (its token ends). */
    private void moveTo(Client client, String number) {
        Client previous = _clientsByNumber.remove(number);
        if (previous != null && previous != client) {
            _clientsByToken.remove(previous.accessToken);
            if (previous.connection != null) {
                previous.connection.client = null;
                previous.connection = null;
            }
        }
        _clientsByNumber.remove(client.number);
        client.number = number;
        _clientsByNumber.put(number, client);
    }

    /**
     * No arguments when the payload names no call session. Otherwise Success when the session waits
     * for the client that the push with this Id went to (or, for an unknown Id, this connection's).
     */
    private Object[] pushConfirmation(Client me, JsonObject body) {
        JsonElement payload = body.get("Payload");
        if (payload == null || !payload.isJsonObject() || !payload.getAsJsonObject().has("CallSessionId")) {
            return new Object[0];
        }
        Client pushed = _pushRecipients.get(uuid(body, "Id"));
        Client client = pushed != null ? pushed : me;
        Session session;
        Connection callerConnection;
        synchronized (this) {
            session = _sessions.get(uuid(payload.getAsJsonObject(), "CallSessionId"));
            if (client == null || session == null || session.callee != client || !session.waitingForPushConfirmation) {
                return new Object[] { object("Success", false) };
            }
            session.waitingForPushConfirmation = false;
            callerConnection = session.caller.connection;
        }
        // A busy or rejecting callee declines the call for the caller.
        if (integer(payload.getAsJsonObject(), "Result") != PushConfirmationResult.SUCCESS) {
            dropSession(session);
            if (callerConnection != null) {
                callerConnection.sendEvent(RemoteEvent.CALL_ANSWER, object("CallSessionId", session.id, "AnswerType", 2));
            }
        }
        return new Object[] { object("Success", true) };
    }

    /** 2 when taken, 3 without a subscription, 1 when the client may have it; 0 not a number. */
    private synchronized int checkNumber(Client me, String number) {
        if (me == null || number == null || !number.matches("[0-9A-F]{8}")) {
            return 0;
        }
        if (_clientsByNumber.containsKey(number)) {
            return 2;
        }
        if (me.transactions.isEmpty()) {
            return 3;
        }
        return 1;
    }

    private synchronized boolean getNumber(Client me, String number) {
        if (checkNumber(me, number) != 1) {
            return false;
        }
        moveTo(me, number);
        return true;
    }

    private void sendMessage(Client me, String number, String message) {
        Client recipient;
        Connection recipientConnection;
        synchronized (this) {
            recipient = _clientsByNumber.get(number);
            if (me == null || recipient == null) {
                return;
            }
            recipientConnection = recipient.connection;
        }
        JsonObject messageEvent = object("Number", me.number, "Message", message);
        if (recipientConnection != null) {
            recipientConnection.sendEvent(RemoteEvent.MESSAGE, GSON.toJson(messageEvent));
        } else if (recipient.deviceToken != null && !recipient.deviceToken.isEmpty()) {
            push(recipient, RemoteEvent.MESSAGE, messageEvent);
        }
    }

    private synchronized void dropSession(Session session) {
        _sessions.remove(session.id);
    }

    /**
     * Hands a push (a map of id, remoteEvent and payload as JSON text) to the Firebase stand-in,
     * which delivers it to the app's service when that holds the device token in this process.
     * The recipient is kept under the push's id, which its confirmation carries.
     */
    private void push(Client recipient, int remoteEvent, JsonObject payload) {
        UUID id = UUID.randomUUID();
        _pushRecipients.put(id, recipient);
        Map<String, String> data = new HashMap<>();
        data.put("id", id.toString());
        data.put("remoteEvent", String.valueOf(remoteEvent));
        data.put("payload", GSON.toJson(payload));
        boolean delivered = FirebaseMessagingService.deliver(recipient.deviceToken, new RemoteMessage(PUSH_SENDER, data));
        log("push %d to %s: %s", remoteEvent, recipient.deviceToken, delivered ? "delivered" : "no receiver in this process");
    }

    // ---- helpers ----

    private static JsonElement awaitAck(CompletableFuture<JsonArray> ack) {
        try {
            JsonArray payload = ack.get(ACK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return payload.size() > 0 ? payload.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return result;
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static UUID uuid(JsonObject body, String key) {
        String value = text(body, key);
        try {
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Numbers as the server keeps them: the bare upper-case characters. */
    private static String normalize(String number) {
        return number == null ? null : number.replace(" ", "").toUpperCase(Locale.ROOT);
    }
}
