/*
 * Stand-in for the IM server, which can't be had here: a small working replacement that the tests
 * start in-process and the README starts from the command line. It answers the HTTP host lookup
 * with {"url":"127.0.0.1"} and speaks MQTT 3.1 on 127.0.0.1:1883 (Netty's codec): logins are
 * checked against the users it was started with, and a new login of a user kicks the older one.
 * A PUBLISH on y2w/session/<id> either stores the session's members (updateSession) or pushes the
 * message to the session's other connected members (sendMessage); both are answered to the sender
 * with the same y2wMessageId and a return code.
 */
package com.galtavio.stubs;

import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.AttributeKey;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImServerStandIn {

    public static final int MQTT_PORT = 1883;
    public static final int LOOKUP_PORT = 8090;
    private static final AttributeKey<String> USER = AttributeKey.valueOf("user");

    private final Map<String, String> tokens;
    private final Map<String, Set<Channel>> online = new HashMap<>();
    private final Map<String, Set<String>> sessions = new HashMap<>();
    private HttpServer lookup;
    private EventLoopGroup group;
    private Channel mqtt;

    /** @param tokens each user id with its token */
    public ImServerStandIn(Map<String, String> tokens) {
        this.tokens = tokens;
    }

    /** Starts the lookup on lookupPort (0: any free port) and MQTT on 127.0.0.1:1883. */
    public void start(int lookupPort) throws Exception {
        lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", lookupPort), 0);
        lookup.createContext("/", exchange -> {
            byte[] body = "{\"url\":\"127.0.0.1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        lookup.start();
        group = new MultiThreadIoEventLoopGroup(2, NioIoHandler.newFactory());
        mqtt = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // the client's ids are 38 characters, over the MQTT 3.1 limit of 23
                        ch.pipeline().addLast(new MqttDecoder(65536, 64), MqttEncoder.INSTANCE,
                                new Session());
                    }
                }).bind("127.0.0.1", MQTT_PORT).sync().channel();
    }

    /** From the command line: user:token pairs; serves until stopped. */
    public static void main(String[] args) throws Exception {
        Map<String, String> tokens = new HashMap<>();
        for (String pair : args) {
            int colon = pair.indexOf(':');
            tokens.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        ImServerStandIn server = new ImServerStandIn(tokens);
        server.start(LOOKUP_PORT);
        System.out.println("IM server stand-in for " + tokens.keySet() + ": lookup "
                + server.lookupUrl() + ", MQTT tcp://127.0.0.1:" + MQTT_PORT);
        Thread.currentThread().join();
    }

    /** The address that IMConfig.ImUrl_HOST takes to reach this lookup. */
    public String lookupUrl() {
        return "http://127.0.0.1:" + lookup.getAddress().getPort() + "/";
    }

    public synchronized boolean isOnline(String user) {
        return online.containsKey(user);
    }

    public void stop() {
        lookup.stop(0);
        mqtt.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private static void push(Channel channel, String topic, String json) {
        channel.writeAndFlush(MqttMessageBuilders.publish().topicName(topic)
                .qos(MqttQoS.AT_MOST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build());
    }

    private synchronized MqttConnectReturnCode login(Channel channel, MqttConnectMessage connect) {
        String user = connect.payload().userName();
        String token = connect.payload().passwordInBytes() == null ? ""
                : new String(connect.payload().passwordInBytes(), StandardCharsets.UTF_8);
        if (user == null || !tokens.containsKey(user)) {
            return MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
        }
        if (!tokens.get(user).equals(token)) {
            return MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED;
        }
        Set<Channel> channels = online.computeIfAbsent(user, k -> new HashSet<>());
        // a client id starting with 0 is a new login, with 1 a reconnect of the same client
        if (connect.payload().clientIdentifier().startsWith("0")) {
            for (Channel older : channels) {
                push(older, "y2w/user/" + user, "{\"returnCode\":10}");
            }
            channels.clear();
        }
        channels.add(channel);
        channel.attr(USER).set(user);
        return MqttConnectReturnCode.CONNECTION_ACCEPTED;
    }

    private synchronized void deliver(Channel from, String topic, String body)
            throws JSONException {
        String sessionId = topic.substring(topic.lastIndexOf('/') + 1);
        JSONObject message = new JSONObject(body);
        String cmd = message.getString("cmd");
        Object messageId = message.remove("y2wMessageId");
        int code = 20; // SendReturnCode.SRC_SUCCESS
        if ("updateSession".equals(cmd)) {
            Set<String> members = new HashSet<>();
            JSONArray list = message.getJSONArray("members");
            for (int i = 0; i < list.length(); i++) {
                members.add(list.getString(i));
            }
            sessions.put(sessionId, members);
        } else if (!sessions.containsKey(sessionId)) {
            code = 26; // SendReturnCode.SRC_SESSION_ON_SERVER_NOT_EXIST
        } else {
            String sender = from.attr(USER).get();
            message.put("sessionId", sessionId).put("from", sender);
            for (String member : sessions.get(sessionId)) {
                if (!member.equals(sender) && online.containsKey(member)) {
                    for (Channel channel : online.get(member)) {
                        push(channel, topic, message.toString());
                    }
                }
            }
        }
        push(from, topic, new JSONObject().put("cmd", cmd).put("y2wMessageId", messageId)
                .put("returnCode", code).toString());
    }

    private synchronized void drop(Channel channel) {
        String user = channel.attr(USER).get();
        Set<Channel> channels = user == null ? null : online.get(user);
        if (channels != null && channels.remove(channel) && channels.isEmpty()) {
            online.remove(user);
        }
    }

    private class Session extends SimpleChannelInboundHandler<MqttMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg)
                throws JSONException {
            if (msg.decoderResult().isFailure()) {
                ctx.close();
                return;
            }
            MqttMessageType type = msg.fixedHeader().messageType();
            if (type == MqttMessageType.CONNECT) {
                MqttConnectReturnCode code = login(ctx.channel(), (MqttConnectMessage) msg);
                ChannelFuture sent = ctx.writeAndFlush(
                        MqttMessageBuilders.connAck().returnCode(code).build());
                if (code != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
                    sent.addListener(ChannelFutureListener.CLOSE);
                }
            } else if (type == MqttMessageType.PUBLISH) {
                MqttPublishMessage publish = (MqttPublishMessage) msg;
                deliver(ctx.channel(), publish.variableHeader().topicName(),
                        publish.payload().toString(StandardCharsets.UTF_8));
            } else if (type == MqttMessageType.PINGREQ) {
                ctx.writeAndFlush(MqttMessage.PINGRESP);
            } else if (type == MqttMessageType.DISCONNECT) {
                drop(ctx.channel());
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            drop(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
