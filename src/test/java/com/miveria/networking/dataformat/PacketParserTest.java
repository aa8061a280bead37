/*
 * Checks that PacketParser turns packet bytes into handler callbacks however the bytes are
 * chunked. Packets made by PacketBuilder are fed to Append either concatenated or split. The
 * handler records each parsed packet into a blocking queue, and the assertions drain that queue in
 * arrival order. A last test reads a header straight from a stream that returns one byte per read.
 */
package com.miveria.networking.dataformat;

import com.miveria.AppTestCase;
import com.miveria.serialization.Deserializer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PacketParserTest extends AppTestCase {

    /**
     * Each entry is {kind, id, payload}. The queue is blocking, so assertReceived can wait for a
     * packet instead of assuming the handler has already run when Append returns.
     */
    private final BlockingQueue<Object[]> _received = new LinkedBlockingQueue<>();

    private final PacketParser _parser = new PacketParser(new PacketParser.PacketReceiveHandler() {
        @Override
        public void OnInvocationResponseReceived(int invocationId, byte[] payload) {
            _received.add(new Object[] { "response", invocationId, payload });
        }

        @Override
        public void OnRemoteEventReceived(int eventType, int eventId, byte[] payload) {
            // The kind carries the event type, e.g. "event 3", so one string comparison checks
            // both the callback and the type.
            _received.add(new Object[] { "event " + eventType, eventId, payload });
        }
    });

    private static final byte[] LONG_PAYLOAD = "{\"Number\":\"1234ABCD\",\"Message\":\"hello there\"}".getBytes();

    private void assertReceived(String kind, int id, byte[] payload) throws InterruptedException {
        // Waits at most 10 seconds for the next packet. A null result fails with "no packet
        // parsed" rather than with a cast or index error below.
        Object[] packet = _received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no packet parsed", packet);
        assertEquals(kind, packet[0]);
        assertEquals(id, packet[1]);
        assertArrayEquals(payload, (byte[]) packet[2]);
    }

    @Test
    public void shortPacketAndLongerOneInOneChunkAreBothParsed() throws Exception {
        byte[] first = PacketBuilder.CreateInvocationResponse(7, "ok".getBytes()).GetCompleteData();
        byte[] second = PacketBuilder.CreateRemoteEvent(3, 9, LONG_PAYLOAD).GetCompleteData();
        // copyOf pads with zeros up to the combined length, and the second packet then overwrites
        // that zero tail, so chunk holds first followed directly by second.
        byte[] chunk = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, chunk, first.length, second.length);

        _parser.Append(chunk, chunk.length);

        assertReceived("response", 7, "ok".getBytes());
        assertReceived("event 3", 9, LONG_PAYLOAD);
    }

    @Test
    public void packetSplitOverTwoChunksIsParsed() throws Exception {
        byte[] packet = PacketBuilder.CreateRemoteEvent(5, 11, LONG_PAYLOAD).GetCompleteData();

        // LONG_PAYLOAD alone is longer than 20 bytes, so this prefix ends inside the packet. The
        // parser must keep these bytes and join them with the rest that arrives in the second
        // Append.
        _parser.Append(Arrays.copyOf(packet, 20), 20);
        _parser.Append(Arrays.copyOfRange(packet, 20, packet.length), packet.length - 20);

        assertReceived("event 5", 11, LONG_PAYLOAD);
    }

    @Test
    public void headerIsReadWholeFromAStreamThatDeliversOneByteAtATime() {
        byte[] packet = PacketBuilder.CreateRemoteEvent(5, 11, LONG_PAYLOAD).GetCompleteData();
        InputStream oneByteAtATime = new ByteArrayInputStream(packet) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // Caps every read at one byte. ReadSerializable must therefore keep reading until
                // the whole header is filled rather than rely on a single read.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };

        PacketHeader header = Deserializer.ReadSerializable(PacketHeader.class, oneByteAtATime);

        assertEquals(PacketHeader.PACKET_SIGNATURE, header.Signature);
        // Length covers the whole packet as GetCompleteData returns it, header included, not just
        // the payload.
        assertEquals(packet.length, header.Length);
        assertEquals(PacketType.REMOTE_EVENT, header.Type);
    }
}
