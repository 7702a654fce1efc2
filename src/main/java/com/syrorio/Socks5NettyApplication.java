package com.syrorio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning from this package picks up the handler beans in com.syrorio.handler.
 */
@SpringBootApplication
public class Socks5NettyApplication{

    public static void main(String[] args) {
        SpringApplication.run(Socks5NettyApplication.class, args);
    }

}
