/*
 * Plays the server side of a Discord voice connection only as far as a bot needs to connect and
 * send audio: it answers the gateway handshake and heartbeats, replies to IP discovery, and
 * decrypts and decodes the bot's Opus packets only to count frames, forwarding no audio anywhere.
 */
package discordstandin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;

import com.sun.jna.ptr.PointerByReference;

import fi.iki.elonen.NanoWSD;
import net.dv8tion.jda.api.audio.AudioNatives;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import tomp2p.opuswrapper.Opus;

/**
 * Stand-in for Discord's voice server, part of the Discord stand-in: a voice gateway over TLS (JDA
 * always opens wss:// for it; the key is the JVM's {@code javax.net.ssl.keyStore}), and a UDP socket
 * that answers IP discovery, decrypts the bot's RTP packets and counts the audio frames in them.
 */
class VoiceServer extends NanoWSD {

    private static final String MODE = "aead_aes256_gcm_rtpsize";
    private static final int SSRC = 1;
    private static final int RTP_HEADER = 12;

    private final DiscordStandIn discord;
    private final DatagramSocket udp;
    private volatile String token;
    private volatile byte[] secretKey;
    private PointerByReference decoder;
    private int lastSeq = -1;
    private int frames;
    private int audible;

    VoiceServer(DiscordStandIn discord) throws IOException {
        super("localhost", 0);
        this.discord = discord;
        makeSecure((SSLServerSocketFactory) SSLServerSocketFactory.getDefault(), null);
        start(0, true);
        udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(this::receive, "voice-udp");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** The VOICE_SERVER_UPDATE for a bot that asked to join: a fresh token and where to connect. */
    DataObject open(long guildId) {
        token = DiscordStandIn.randomToken();
        return DataObject.empty().put("token", token).put("guild_id", guildId)
                .put("endpoint", "localhost:" + getListeningPort());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                send(8, DataObject.empty().put("heartbeat_interval", 13750));
            }

            @Override
            protected void onMessage(WebSocketFrame frame) {
                DataObject msg = DataObject.fromJson(frame.getTextPayload());
                DataObject d = msg.optObject("d").orElseGet(DataObject::empty);
                switch (msg.getInt("op")) {
                    case 0: // IDENTIFY
                        if (!d.getString("token", "").equals(token)) {
                            try {
                                // Discord's voice gateway closes a failed IDENTIFY with its own
                                // close code 4004, while this stub sends the standard
                                // policy-violation code.
                                close(WebSocketFrame.CloseCode.PolicyViolation, "Authentication failed.", false);
                            } catch (IOException ignored) {
                            }
                            return;
                        }
                        send(2, DataObject.empty().put("ssrc", SSRC).put("ip", "127.0.0.1")
                                .put("port", udp.getLocalPort()).put("modes", DataArray.empty().add(MODE)));
                        break;
                    case 1: // SELECT_PROTOCOL
                        byte[] key = new byte[32];
                        DiscordStandIn.RANDOM.nextBytes(key);
                        DataArray keyArray = DataArray.empty();
                        for (byte b : key) keyArray.add(b & 0xff);
                        // Whatever mode the bot selects, the stub replies with its one mode, where
                        // Discord offers several and closes with code 4016 on an unknown one.
                        secretKey = key;
                        send(4, DataObject.empty().put("mode", MODE).put("secret_key", keyArray)
                                .put("dave_protocol_version", 0));
                        discord.say("voice: the bot is connected to the voice channel");
                        break;
                    case 3: // HEARTBEAT
                        send(6, DataObject.empty().put("t", d.getLong("t", 0L)));
                        break;
                    default:
                        break;
                }
            }

            private void send(int op, DataObject d) {
                try {
                    send(DataObject.empty().put("op", op).put("d", d).toString());
                } catch (IOException ignored) {
                }
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {}

            @Override
            protected void onPong(WebSocketFrame pong) {}

            @Override
            protected void onException(IOException exception) {}
        };
    }

    private void receive() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                int len = packet.getLength();
                if (len == 74 && ByteBuffer.wrap(buf).getShort(0) == 1) {
                    // IP discovery: answer with the address and port the request came from.
                    ByteBuffer reply = ByteBuffer.allocate(74).putShort((short) 2).putShort((short) 70).putInt(SSRC);
                    reply.put(packet.getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII));
                    reply.putShort(72, (short) packet.getPort());
                    udp.send(new DatagramPacket(reply.array(), 74, packet.getSocketAddress()));
                } else if (len > RTP_HEADER + 20 && (buf[0] & 0xC0) == 0x80 && buf[1] == 0x78 && secretKey != null) {
                    audio(buf, len);
                }
            } catch (Exception e) {
                if (!udp.isClosed()) discord.say("voice: bad packet (" + e + ")");
            }
        }
    }

    /** One RTP packet: the header is the associated data, the last four bytes the nonce. */
    private void audio(byte[] buf, int len) throws Exception {
        int seq = ByteBuffer.wrap(buf).getShort(2) & 0xffff;
        if (seq == lastSeq) return;
        lastSeq = seq;
        byte[] nonce = new byte[12];
        System.arraycopy(buf, len - 4, nonce, 0, 4);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(buf, 0, RTP_HEADER);
        byte[] opus = cipher.doFinal(buf, RTP_HEADER, len - RTP_HEADER - 4);
        if (decoder == null && AudioNatives.ensureOpus()) {
            decoder = Opus.INSTANCE.opus_decoder_create(48_000, 2, IntBuffer.allocate(1));
        }
        ShortBuffer pcm = ShortBuffer.allocate(960 * 2);
        int samples = Opus.INSTANCE.opus_decode(decoder, opus, opus.length, pcm, 960, 0) * 2;
        boolean loud = false;
        for (int i = 0; i < samples && !loud; i++) loud = Math.abs(pcm.get(i)) > 64;
        frames++;
        if (loud) audible++;
        if (frames % 50 == 0) {
            discord.say("voice: " + frames + " audio frames arrived (" + audible + " not silence)");
        }
    }
}
