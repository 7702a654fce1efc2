/*
 * Answers the SOCKS5 greeting by always choosing username/password authentication, whatever
 * methods the client listed, so every client must next pass the password check. It keeps no
 * per-connection state, which lets one Spring bean be shared across channels.
 */
package com.syrorio.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;

import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class Socks5InitialRequestHandler extends SimpleChannelInboundHandler<DefaultSocks5InitialRequest>{
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DefaultSocks5InitialRequest initialRequest) throws Exception {
        DefaultSocks5InitialResponse initialResponse = new DefaultSocks5InitialResponse(Socks5AuthMethod.PASSWORD);
        ctx.writeAndFlush(initialResponse);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.close();
    }
}
