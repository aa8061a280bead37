/*
 * Runs a call between two PeerConnectionClient instances inside one JVM. Each Side records what
 * its client reports and hands descriptions and candidates straight to the other client. connect()
 * sets up both factories and connections, makes the offer and waits until each side has seen ICE
 * connect once. The tests then inspect the recorded descriptions, errors and stats, and both
 * clients are closed after every test.
 */
package com.miveria.webrtc;

import com.miveria.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two clients wired to each other the way DialViewActivity and the signalling server wire the two
 * ends of a call: descriptions and candidates are handed to the other side, and an answer is asked
 * for both when an offer arrives and when it is set.
 */
public class PeerConnectionClientTest extends AppTestCase {

    /**
     * The offerer is the getInstance() singleton and the answerer a separately constructed client,
     * so the two ends hold separate connections.
     */
    private final Side _offerer = new Side(PeerConnectionClient.getInstance());
    private final Side _answerer = new Side(new PeerConnectionClient());

    @After
    public void closeClients() {
        // Runs after every test, pass or fail.
        _offerer.client.close();
        _answerer.client.close();
    }

    @Test
    public void callConnectsWithIsacFirstAndReportsStats() throws Exception {
        connect();

        SessionDescription offer = _offerer.descriptions.get(0);
        // ISAC must be the first payload type listed on the offer's m=audio line.
        assertEquals("ISAC", firstCodec(offer.description));
        // Exactly one answer arrives, even though an answer is asked for twice per offer: in
        // hand() and in onOfferSet().
        assertEquals(1, _answerer.descriptions.size());
        assertTrue(_offerer.errors.isEmpty() && _answerer.errors.isEmpty());

        // attachStatEvents is static. The finally block detaches it even when the wait fails.
        PeerConnectionClient.attachStatEvents(_offerer);
        try {
            waitFor(() -> _offerer.stats != null);
        } finally {
            PeerConnectionClient.detechStatEvents();
        }
        // The first value of the first report is a send counter, which shows the offerer sends
        // audio.
        assertEquals("packetsSent", _offerer.stats[0].values[0].name);
    }

    @Test
    public void iceRestartOfferReconnectsWithOneNewAnswer() throws Exception {
        connect();

        // true asks for an ICE restart. The reconnect is detected by both connection counters
        // reaching 2.
        _offerer.client.createOffer(true);
        waitFor(() -> _offerer.connected.get() == 2 && _answerer.connected.get() == 2);

        // The restart offer carries a new ICE username fragment.
        assertNotEquals(ufrag(_offerer.descriptions.get(0)), ufrag(_offerer.descriptions.get(1)));
        assertEquals(SessionDescription.Type.OFFER, _offerer.descriptions.get(1).type);
        // The restart brought exactly one more answer, two in all.
        assertEquals(2, _answerer.descriptions.size());
        assertTrue(_offerer.errors.isEmpty() && _answerer.errors.isEmpty());
    }

    @Test
    public void candidateThatComesBeforeTheAnswerIsKeptUntilTheAnswerIsSet() throws Exception {
        _answerer.isCandidateFirst = true; // the network hands the answerer's candidate on first
        // The answerer's candidate reaches the offerer before the answer does. Connecting without
        // errors shows the offerer's client kept that candidate until a remote description was
        // set.
        connect();
        assertTrue(_offerer.errors.isEmpty() && _answerer.errors.isEmpty());
    }

    private void connect() throws Exception {
        _offerer.other = _answerer;
        _answerer.other = _offerer;
        _offerer.client.createPeerConnectionFactory(RuntimeEnvironment.getApplication(), _offerer);
        _answerer.client.createPeerConnectionFactory(RuntimeEnvironment.getApplication(), _answerer);
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        // The two parameter sets differ only in the second argument, true for the offerer and
        // false for the answerer. Both use an empty ICE server list.
        _offerer.client.createPeerConnection(new SignalingParameters(servers, true, null, null, null));
        _answerer.client.createPeerConnection(new SignalingParameters(servers, false, null, null, null));
        _offerer.client.createOffer(false);
        // Waits for each side's first ICE connection. The counters only ever rise, in
        // onIceConnected.
        waitFor(() -> _offerer.connected.get() == 1 && _answerer.connected.get() == 1);
    }

    private static String firstCodec(String sdp) {
        // Takes the first payload type after the port and protocol fields of the m=audio line,
        // e.g. "103" from "m=audio 9 UDP/TLS/RTP/SAVPF 103 111". The second split then reads the
        // encoding name from "a=rtpmap:103 ISAC/16000", giving "ISAC".
        String payloadType = sdp.split("m=audio [^ ]+ [^ ]+ ")[1].split("[ \r]")[0];
        return sdp.split("a=rtpmap:" + payloadType + " ")[1].split("/")[0];
    }

    private static String ufrag(SessionDescription sdp) {
        // The ICE username fragment, up to the carriage return that ends its line.
        return sdp.description.split("a=ice-ufrag:")[1].split("\r")[0];
    }

    private static class Side implements PeerConnectionClient.PeerConnectionEvents {
        final PeerConnectionClient client;
        /**
         * Concurrent lists, an atomic counter and a volatile field let waitFor on the test thread
         * see what the callbacks record, whatever thread those callbacks run on.
         */
        final List<SessionDescription> descriptions = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        final AtomicInteger connected = new AtomicInteger();
        volatile StatsReport[] stats;
        Side other;
        boolean isCandidateFirst;
        /**
         * This side's own description, held back while isCandidateFirst is set and handed over
         * after the next candidate goes out.
         */
        private SessionDescription _heldDescription;

        Side(PeerConnectionClient client) {
            this.client = client;
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            descriptions.add(sdp);
            // With isCandidateFirst set, the description waits here so the candidate reaches the
            // other side first.
            if (isCandidateFirst) {
                _heldDescription = sdp;
            } else {
                hand(sdp);
            }
        }

        private void hand(SessionDescription sdp) {
            other.client.setRemoteDescription(sdp);
            // An offer is answered at once here, and the other side's onOfferSet asks again.
            if (sdp.type == SessionDescription.Type.OFFER) {
                other.client.createAnswer();
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            other.client.addRemoteIceCandidate(candidate);
            // The held description follows the candidate, reversing the usual order. It is cleared
            // so it is handed over only once.
            if (_heldDescription != null) {
                hand(_heldDescription);
                _heldDescription = null;
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onIceConnected() {
            connected.incrementAndGet();
        }

        @Override
        public void onIceDisconnected() {
        }

        @Override
        public void onPeerConnectionClosed() {
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
            stats = reports;
        }

        @Override
        public void onPeerConnectionError(String description) {
            errors.add(description);
        }

        @Override
        public void onIceFailed() {
        }

        @Override
        public void onOfferSet() {
            // The second answer request of each offer; the tests expect it to yield no extra
            // answer.
            client.createAnswer();
        }
    }
}
