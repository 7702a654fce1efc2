/*
 * Answers a SOCKS CONNECT by opening a TCP connection from the client's own event loop to the
 * configured remote HTTP proxy, not to the target the request names. When that connect succeeds,
 * it appends HTTP decoding and a RemoteHttpProxyHandler, which gets the request, the remote
 * channel future and the configured header value, and then reports success. When it fails, it
 * reports failure and closes. Bytes from the remote proxy flow straight back to the client, and
 * the remote side closing ends the client connection.
 */
package com.syrorio.handler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Connects each CONNECT to the remote HTTP proxy; sharable, its fields are settings only.
 */
@ChannelHandler.Sharable
@Component
public class Socks5CommandRequestHandler extends SimpleChannelInboundHandler<DefaultSocks5CommandRequest> {

    /**
     * Every CONNECT is routed to this host and port, whatever target it names.
     */
    @Value("${proxy.remote.host}")
    private String remoteHost;

    @Value("${proxy.remote.port}")
    private int remotePort;

    /**
     * Passed unchanged to each RemoteHttpProxyHandler; the tests check that it replaces any
     * Proxy-Authorization the client sent.
     */
    @Value("${proxy.remote.authorization}")
    private String authorization;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DefaultSocks5CommandRequest msg) throws Exception {
        Channel client = ctx.channel();
        // Sharing the client's event loop keeps both channels on one thread, so the callbacks
        // below touch the client channel without handing work to another thread.
        ChannelFuture future = new Bootstrap().group(client.eventLoop()).channel(NioSocketChannel.class)
                .handler(new ChannelInboundHandlerAdapter() {
                    // The remote proxy's answers go back to the client as they are.
                    @Override
                    public void channelRead(ChannelHandlerContext remote, Object answer) {
                        // The remote channel has no decoder, so these are raw bytes, which pass
                        // the client's SOCKS encoder untouched.
                        client.writeAndFlush(answer);
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext remote) {
                        // Ending the client when the remote proxy hangs up is what lets a client
                        // reading to end of stream finish.
                        client.close();
                    }
                }).connect(remoteHost, remotePort);
        // Runs on the event loop once the connect finishes, whether it succeeded or failed.
        future.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                // Added before the answer, so that a request sent right after it is not lost.
                client.pipeline().addLast(new HttpRequestDecoder(), new HttpObjectAggregator(1048576),
                        new RemoteHttpProxyHandler(future, msg, authorization));
                client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS, Socks5AddressType.IPv4));
            } else {
                // CLOSE shuts the channel only after the failure reply has been written, so the
                // client still reads the status.
                client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE, Socks5AddressType.IPv4))
                        .addListener(ChannelFutureListener.CLOSE);
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any exception reaching this handler drops the client connection.
        ctx.close();
    }
}
