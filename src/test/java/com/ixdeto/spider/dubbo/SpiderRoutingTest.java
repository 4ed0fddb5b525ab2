/*
 * Runs the plug-in end to end: an in-process ZooKeeper on a free port, two HelloApp providers in
 * group "stock", and a Dubbo reference to that group. Each call must reach the provider of the
 * context's line, and a line with no provider must fall back to base. The finally block destroys
 * Dubbo, stops ZooKeeper and clears the shared context, so later tests start clean.
 */
package com.ixdeto.spider.dubbo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import com.alibaba.dubbo.config.DubboShutdownHook;
import com.ixdeto.spider.dubbo.example.Hello;
import com.ixdeto.spider.dubbo.example.HelloApp;

/**
 * Two providers of one group, on lines base and gray, registered in a real ZooKeeper and called
 * through Dubbo; the plug-in comes in through its META-INF/dubbo files.
 */
public class SpiderRoutingTest {

    @Test
    public void eachCallGoesToItsLine() throws Exception {
        File data = Files.createTempDirectory("spider-zk").toFile();
        // Port 0 lets the OS pick a free port, which is read back below; 60 caps client
        // connections.
        ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        zk.startup(new ZooKeeperServer(data, data, 2000));
        SpiderContext context = SpiderContext.getContext();
        try {
            context.setZk("127.0.0.1:" + zk.getLocalPort());
            // Set before export, because both export and refer use the app name as the Dubbo
            // group.
            context.setAppName("stock");
            HelloApp.export("base", 20991, new HelloApp("base", null));
            HelloApp.export("gray", 20992, new HelloApp("gray", null));
            Hello hello = HelloApp.refer("stock");

            // Repeating the pair shows the line decides each call, not a lucky load-balancer pick.
            for (int i = 0; i < 3; i++) {
                context.setLine("gray");
                assertEquals("hello alice from stock(gray), request line gray, trace stock(gray) -> stock(gray)",
                        hello.hello("alice"));
                // No provider declares blue, so base answers while the request line and trace
                // still show blue.
                context.setLine("blue");
                assertEquals("hello bob from stock(base), request line blue, trace stock(blue) -> stock(blue)",
                        hello.hello("bob"));
            }
        } finally {
            DubboShutdownHook.getDubboShutdownHook().destroyAll();
            zk.shutdown();
            context.setLine(null);
            context.setAppName(null);
            context.setZk(null);
        }
    }
}
