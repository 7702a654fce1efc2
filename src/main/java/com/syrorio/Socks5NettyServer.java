/*
 * Starts the SOCKS5 listener on the configured port when Spring runs its ApplicationRunner beans,
 * and gives every accepted connection the same pipeline. Bytes pass in turn through three
 * decode-and-handle stages: the method greeting, the username/password login, then the command.
 * Replies go out through the one shared encoder at the head of the pipeline.
 */
package com.syrorio;

import com.syrorio.handler.Socks5CommandRequestHandler;
import com.syrorio.handler.Socks5InitialRequestHandler;
import com.syrorio.handler.Socks5PasswordAuthRequestHandler;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5ServerEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Binds the SOCKS5 server once the context is up; its non-daemon event loop keeps the program alive.
 */
@Component
public class Socks5NettyServer implements ApplicationRunner {

    @Value("${proxy.port}")
    private int port;

    @Autowired
    private Socks5InitialRequestHandler initialRequestHandler;

    @Autowired
    private Socks5PasswordAuthRequestHandler passwordAuthRequestHandler;

    @Autowired
    private Socks5CommandRequestHandler commandRequestHandler;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // sync() blocks run until the bind completes and rethrows a bind failure, so a port
        // already in use fails startup with an exception.
        new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Once a SOCKS decoder has read its message, it forwards later bytes
                        // unchanged, so each connection reaches the next decoder in order. The
                        // three handlers are single Spring beans placed in every connection's
                        // pipeline.
                        ch.pipeline().addLast(Socks5ServerEncoder.DEFAULT, new Socks5InitialRequestDecoder(),
                                initialRequestHandler, new Socks5PasswordAuthRequestDecoder(),
                                passwordAuthRequestHandler, new Socks5CommandRequestDecoder(), commandRequestHandler);
                    }
                }).bind(port).sync();
    }
}
