package com.ixdeto.spider.dubbo.example;

import java.util.Collections;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.ixdeto.spider.dubbo.SpiderConstant;
import com.ixdeto.spider.dubbo.SpiderContext;

/**
 * Example Dubbo application on one line, with the plug-in on its classpath.
 * <ul>
 * <li>{@code HelloApp PORT [NEXT_APP]} exports Hello in group appName on PORT and keeps running;
 * given NEXT_APP, hello forwards to the Hello of that group.</li>
 * <li>{@code HelloApp call APP NAME} calls hello(NAME) once on group APP and prints the answer.</li>
 * </ul>
 */
public class HelloApp implements Hello {

    private final String line;

    private final Hello next;

    public HelloApp(String line, Hello next) {
        this.line = line;
        this.next = next;
    }

    @Override
    public String hello(String name) {
        // With a next hop the answer comes from that app, so the trace gets one entry per hop.
        if (next != null) {
            return next.hello(name);
        }
        SpiderContext context = SpiderContext.getContext();
        // The thread line and trace are those the filter set for this request.
        return "hello " + name + " from " + context.getAppName() + "(" + line + "), request line "
                + context.getThreadLine() + ", trace " + context.getThreadTrace();
    }

    public static void main(String[] args) throws Exception {
        if ("call".equals(args[0])) {
            System.out.println(refer(args[1]).hello(args[2]));
            // Exit so call mode never goes on to parse "call" as a port.
            System.exit(0);
        }
        // The JVM's line, from the agent option or the spiderLine property.
        String line = SpiderContext.getContext().getLine();
        export(line, Integer.parseInt(args[0]), new HelloApp(line, args.length > 1 ? refer(args[1]) : null));
        // Blocks for good so the exported provider stays up.
        Thread.currentThread().join();
    }

    /**
     * Exports Hello in group appName on the port, declaring the line as provider URL parameter.
     */
    public static void export(String line, int port, Hello hello) {
        ServiceConfig<Hello> service = new ServiceConfig<Hello>();
        service.setApplication(application());
        service.setRegistry(registry());
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(Hello.class);
        service.setRef(hello);
        // Group is this app's name, so refer(app) selects providers by application.
        service.setGroup(SpiderContext.getContext().getAppName());
        // The line goes into the provider URL, where routing reads spiderLine.
        service.setParameters(Collections.singletonMap(SpiderConstant.SPIDER_LINE_KEY, line));
        service.export();
    }

    public static Hello refer(String app) {
        ReferenceConfig<Hello> reference = new ReferenceConfig<Hello>();
        reference.setApplication(application());
        reference.setRegistry(registry());
        reference.setInterface(Hello.class);
        reference.setGroup(app);
        reference.setScope("remote");
        return reference.get();
    }

    private static ApplicationConfig application() {
        ApplicationConfig application = new ApplicationConfig(SpiderContext.getContext().getAppName());
        // QoS off so several applications on one host don't compete for its port.
        application.setQosEnable(false);
        return application;
    }

    private static RegistryConfig registry() {
        // The ZooKeeper value is host:port.
        return new RegistryConfig("zookeeper://" + SpiderContext.getContext().getZk());
    }
}
