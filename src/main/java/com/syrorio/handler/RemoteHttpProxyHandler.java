/*
 * Forwards a client's HTTP request to a remote HTTP proxy on behalf of a SOCKS5 CONNECT. Each
 * decoded request is rewritten into absolute form using the SOCKS destination and given the stored
 * Proxy-Authorization value. It is then re-encoded to bytes through a throwaway embedded pipeline
 * and written to the upstream channel held in the future. An error on this side closes both the
 * upstream and the client channel.
 */
package com.syrorio.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandRequest;

/**
 * <b>类名：</b>RemoteHttpProxyHandler<br>
 * <b>功能：</b>RemoteHttpProxyHandler<br>
 * <b>说明：</b><br>
 *  发送HTTP报文到远端代理服务器
 */
public class RemoteHttpProxyHandler extends ChannelInboundHandlerAdapter{

    private ChannelFuture future;
    private DefaultSocks5CommandRequest commandRequest;
    private CharSequence proxy_authorization;

    public RemoteHttpProxyHandler(ChannelFuture future, DefaultSocks5CommandRequest msg, CharSequence proxy_authorization) {
        this.future = future;
        this.commandRequest = msg;
        this.proxy_authorization = proxy_authorization;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        FullHttpRequest request = (FullHttpRequest) msg;
        String uri = "http://" + commandRequest.dstAddr() + ":" + commandRequest.dstPort() + request.uri();
        request.setUri(uri);
        request.headers().set(HttpHeaderNames.PROXY_AUTHORIZATION, proxy_authorization);
        // The embedded channel only serves to turn the request object back into bytes for the
        // upstream connection.
        EmbeddedChannel encoderChannel = new EmbeddedChannel(new HttpClientCodec(), new HttpObjectAggregator(1048576));
        encoderChannel.writeOutbound(msg);
        // Headers and body may come out as separate buffers.
        ByteBuf out;
        while ((out = encoderChannel.readOutbound()) != null) {
            future.channel().writeAndFlush(out);
        }
        // Releases any leftover buffers and closes the temporary channel.
        encoderChannel.finishAndReleaseAll();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        future.channel().close();
        ctx.close();
    }

}
