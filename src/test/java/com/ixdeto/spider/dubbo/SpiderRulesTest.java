/*
 * Tests the cluster, filter and error message without a network. provider() builds in-memory
 * invokers whose URL holds an application and an optional spiderLine, and each answers with its
 * application name. call() sends one invocation through a fresh SpiderDubboCluster over a
 * StaticDirectory, so the only state shared between calls is the context. That context's JVM line,
 * thread line and thread trace are cleared after each test.
 */
package com.ixdeto.spider.dubbo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.cluster.directory.StaticDirectory;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.alibaba.dubbo.rpc.protocol.InvokerWrapper;
import com.ixdeto.spider.dubbo.cluster.SpiderDubboCluster;
import com.ixdeto.spider.dubbo.example.Hello;
import com.ixdeto.spider.dubbo.exceptions.NoLineProviderFoundException;
import com.ixdeto.spider.dubbo.filter.SpiderDubboFilter;

public class SpiderRulesTest {

    private final SpiderContext context = SpiderContext.getContext();

    @After
    public void reset() {
        context.setLine(null);
        context.setThreadLine(null);
        context.setThreadTrace(null);
    }

    /** A provider of the given application and line that answers with its application name. */
    private static Invoker<Hello> provider(final String app, String line) {
        // The spiderLine parameter is left off when line is null, as for the filter test's web
        // invoker.
        URL url = URL.valueOf("dubbo://127.0.0.1:20880/Hello?side=consumer&application=" + app
                + (line == null ? "" : "&spiderLine=" + line));
        return new AbstractInvoker<Hello>(Hello.class, url) {
            @Override
            protected Result doInvoke(Invocation invocation) {
                // Answering with the application name lets the assertions tell which provider was
                // picked.
                return new RpcResult(app);
            }
        };
    }

    private static RpcInvocation invocation() {
        return new RpcInvocation("hello", new Class<?>[] {String.class}, new Object[] {"a"});
    }

    private static Object call(List<Invoker<Hello>> providers) {
        return new SpiderDubboCluster().join(new StaticDirectory<Hello>(providers)).invoke(invocation()).getValue();
    }

    @Test
    public void clusterPicksTheLineThenBaseThenAll() {
        List<Invoker<Hello>> providers = Arrays.asList(provider("b", "base"), provider("g", "gray"));
        context.setLine("gray");
        assertEquals("g", call(providers));
        // The thread line overrides the JVM's gray; with no blue provider the call is expected on
        // base.
        context.setThreadLine("blue");
        assertEquals("b", call(providers));
        context.setThreadLine(null);
        context.setLine("blue");
        assertEquals("b", call(providers));
        // With neither the requested line nor base present, the call still reaches the one
        // provider there is.
        assertEquals("x", call(Collections.singletonList(provider("x", "x"))));
    }

    @Test
    public void filterCarriesTheLineAndTheTrace() {
        context.setLine("gray");
        SpiderDubboFilter filter = new SpiderDubboFilter();
        Invoker<Hello> web = provider("web", null);
        // Marking the wrapper side=provider makes the filter treat calls on it as incoming; web
        // stays side=consumer, so calls on it are outgoing.
        Invoker<Hello> service = new InvokerWrapper<Hello>(web, web.getUrl().addParameter("side", "provider"));

        RpcInvocation incoming = invocation();
        incoming.setAttachment(SpiderConstant.SPIDER_LINE_KEY, "blue");
        incoming.setAttachment(SpiderConstant.SPIDER_TRACE_KEY, "app(blue)");
        // The incoming line is kept on the thread. The trace gains this app and the JVM's line:
        // "app(blue)" becomes "app(blue) -> web(gray)".
        filter.invoke(service, incoming);
        assertEquals("blue", context.getThreadLine());
        assertEquals("app(blue) -> web(gray)", context.getThreadTrace());

        RpcInvocation outgoing = invocation();
        // On an outgoing call the filter copies the thread's line and trace onto the invocation's
        // attachments.
        filter.invoke(web, outgoing);
        assertEquals("blue", outgoing.getAttachment(SpiderConstant.SPIDER_LINE_KEY));
        assertEquals("app(blue) -> web(gray)", outgoing.getAttachment(SpiderConstant.SPIDER_TRACE_KEY));

        // The thread's next request brings no line: it gets the JVM's line, not the last request's.
        incoming = invocation();
        // The attachments are filled in on the incoming invocation itself, with a new trace that
        // starts at this app.
        filter.invoke(service, incoming);
        assertEquals("gray", incoming.getAttachment(SpiderConstant.SPIDER_LINE_KEY));
        assertEquals("web(gray)", incoming.getAttachment(SpiderConstant.SPIDER_TRACE_KEY));
    }

    @Test
    public void noLineMessageListsTheProviders() {
        List<Invoker<Hello>> providers = Collections.singletonList(provider("g", "gray"));
        String url = "\n  url: dubbo://127.0.0.1:20880/Hello?application=g&side=consumer&spiderLine=gray";
        // For the base line the message names base only; for any other line it names base and that
        // line, and each provider URL follows on its own indented line.
        assertEquals("[SPIDER ERROR] NO base line provider[Hello.hello] found!" + url,
                new NoLineProviderFoundException("base", "Hello", "hello", providers).getMessage());
        assertEquals("[SPIDER ERROR] NO base line or blue line provider[Hello.hello] found!" + url,
                new NoLineProviderFoundException("blue", "Hello", "hello", providers).getMessage());
    }
}
