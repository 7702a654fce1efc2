/*
 * Checks SOCKS5 username/password credentials against the proxy.username and proxy.password
 * properties. A match sends a success reply and leaves the connection open for the following
 * command request. A mismatch sends a failure reply and closes the channel once that reply is
 * written. Both fields are only read after injection, which lets the single bean be marked
 * sharable.
 */
package com.syrorio.handler;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.v5.DefaultSocks5PasswordAuthRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5PasswordAuthResponse;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthStatus;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public class Socks5PasswordAuthRequestHandler extends SimpleChannelInboundHandler<DefaultSocks5PasswordAuthRequest> {

    @Value("${proxy.username}")
    private String username;

    @Value("${proxy.password}")
    private String password;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DefaultSocks5PasswordAuthRequest msg) throws Exception {
        System.out.println(username);
        // The comparison is case-sensitive, and both values must match exactly.
        if(msg.username().equals(username) && msg.password().equals(password)){
            ctx.writeAndFlush(new DefaultSocks5PasswordAuthResponse(Socks5PasswordAuthStatus.SUCCESS));
        } else {
            // reject wrong credentials instead of leaving the client waiting
            ctx.writeAndFlush(new DefaultSocks5PasswordAuthResponse(Socks5PasswordAuthStatus.FAILURE))
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any error while handling authentication ends the client connection.
        ctx.close();
    }
}
