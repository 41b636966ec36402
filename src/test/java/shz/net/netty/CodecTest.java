/*
 * Tests the frame encoder and decoder on EmbeddedChannel with no sockets. It covers the 4-byte
 * length prefix, buffering of a partial frame until it is whole, closing on bad lengths, refusing
 * a frame whose object is not of the bound class, deriving that class from the type argument, and
 * the default RPC client handler's encode and decode.
 */
package shz.net.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import org.junit.Test;

import shz.core.id.IdPayload;
import shz.core.model.Request;
import shz.core.model.Response;
import shz.net.netty.tcp.rpc.DefaultRpcClientHandler;

public class CodecTest {

    @Test
    public void frameWrittenInTwoHalvesIsDecodedOnceWhole() {
        EmbeddedChannel out = new EmbeddedChannel(new NettyEncoderHandler());
        out.writeOutbound(Arrays.asList("a", "b"));
        ByteBuf frame = out.readOutbound();
        // The prefix equals the body length, which is everything readable minus the 4 prefix
        // bytes.
        assertEquals(frame.readableBytes() - 4, frame.getInt(0));

        EmbeddedChannel in = new EmbeddedChannel(new NettyDecoderHandler<Object>());
        // readRetainedSlice takes the first half and advances frame's reader index, so frame then
        // holds only the second half; retaining it keeps the shared memory valid after the decoder
        // releases the first part.
        ByteBuf first = frame.readRetainedSlice(frame.readableBytes() / 2);
        in.writeInbound(first);
        // Half a frame produces no message.
        assertNull(in.readInbound());
        in.writeInbound(frame);
        assertEquals(Arrays.asList("a", "b"), in.readInbound());
        assertNull(in.readInbound());
    }

    @Test
    public void negativeOrOverlongLengthClosesTheChannel() {
        EmbeddedChannel in = new EmbeddedChannel(new NettyDecoderHandler<Object>());
        // A negative length of -1 is expected to close the channel.
        in.writeInbound(Unpooled.buffer().writeInt(-1));
        assertFalse(in.isOpen());

        EmbeddedChannel overlong = new EmbeddedChannel(new NettyDecoderHandler<Object>());
        // 1048577 exceeds the default limit of 1 << 20, and 1024 body bytes follow, so the data
        // ends on an oversize frame rather than a bare short prefix.
        overlong.writeInbound(Unpooled.buffer().writeInt((1 << 20) + 1).writeZero(1024));
        assertFalse(overlong.isOpen());
    }

    @Test
    public void frameOfAnotherClassIsRefused() {
        EmbeddedChannel out = new EmbeddedChannel(new NettyEncoderHandler());
        out.writeOutbound(Arrays.asList("a"));
        // An anonymous subclass is needed so the type argument Request is recorded and readable by
        // reflection.
        EmbeddedChannel in = new EmbeddedChannel(new NettyDecoderHandler<Request<?, ?>>() {});
        try {
            in.writeInbound((ByteBuf) out.readOutbound());
            fail();
        } catch (DecoderException expected) {
            // After the refusal, nothing is passed on down the pipeline.
            assertNull(in.readInbound());
        }
    }

    /**
     * Named's own type variable X is passed through to the decoder's, so the bound class comes
     * from Named's subclass.
     */
    static class Named<X> extends NettyDecoderHandler<X> {
    }

    @Test
    public void decoderClassIsTheBoundTypeArgument() {
        assertEquals(Request.class, new NettyDecoderHandler<Request<?, ?>>() {}.cls);
        assertEquals(String.class, new Named<String>() {}.cls);
        // With no subclass, no type argument can be read and cls stays null.
        assertNull(new NettyDecoderHandler<Object>().cls);
    }

    @Test
    public void messageHandlerDefaultsRoundTrip() {
        DefaultRpcClientHandler<String, Integer> handler = new DefaultRpcClientHandler<>();
        byte[] bytes = handler.encode(Response.ok(IdPayload.of("1", 5)));
        // Decoding the encoded bytes with a null class is expected to give back the payload 5.
        assertEquals(Integer.valueOf(5), handler.decode(bytes, null).getPayload().payload());
    }
}
