/*
 * Dubbo filter, active on both provider and consumer sides, that carries the line and a call trace
 * from service to service through invocation attachments. A provider-side request stores the
 * incoming line and trace in the per-thread context. Outgoing consumer calls made on that thread
 * then attach them, and the cluster routes by that thread line. Example: app A on gray calls B on
 * base, and the trace reaches B as "A(gray)". B stores "A(gray) -> B(base)" and line gray, and
 * passes both on to any service it calls next.
 */
package com.ixdeto.spider.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.ixdeto.spider.dubbo.SpiderConstant;
import com.ixdeto.spider.dubbo.SpiderContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate(group = {Constants.PROVIDER, Constants.CONSUMER}, order = -10000)
public class SpiderDubboFilter implements Filter {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        SpiderContext context = SpiderContext.getContext();
        String side = invoker.getUrl().getParameter(Constants.SIDE_KEY);
        if (Constants.PROVIDER_SIDE.equals(side)) {
            // A request starts without the line and trace that a pooled thread kept from an earlier one.
            context.setThreadLine(null);
            context.setThreadTrace(null);
        }
        // The JVM line is read from the context, which falls back to the spiderLine system
        // property when none was set.
        String line = context.getLine();
        
        log.info("[SPIDER][{}] Do Spider Filter",line);
        
        String spiderLineName = invocation.getAttachment(SpiderConstant.SPIDER_LINE_KEY);
        log.info("[SPIDER][{}] RpcContext spiderLine:{}",line,spiderLineName);
        // An incoming line overrides the thread line. With none incoming, the thread line is
        // attached, or else the JVM line, so every call leaves carrying some line value.
        if (StringUtils.isNotBlank(spiderLineName)) {
            context.setThreadLine(spiderLineName);
        } else {
            String tlLine = context.getThreadLine();
            log.info("[SPIDER][{}] thread spiderLine:{}",line,tlLine);
            if (StringUtils.isNotBlank(tlLine)) {
                invocation.getAttachments().put(SpiderConstant.SPIDER_LINE_KEY, tlLine);
            } else {
                invocation.getAttachments().put(SpiderConstant.SPIDER_LINE_KEY, line);
            }
        }
        
        String applicationName = invoker.getUrl().getParameter(Constants.APPLICATION_KEY);
        
        // An incoming trace gets this application appended and becomes the thread trace. Otherwise
        // the thread trace is attached, or a new trace starts with just this application and line.
        String spiderTrace = invocation.getAttachment(SpiderConstant.SPIDER_TRACE_KEY);
        if (StringUtils.isNotBlank(spiderTrace)) {
            spiderTrace = spiderTrace + " -> " + applicationName + "(" + line + ")";
            context.setThreadTrace(spiderTrace);
            log.info("[SPIDER][{}] [{} side] invoke trace: {}", line, side, spiderTrace);
        } else {
            String tTrace = context.getThreadTrace();
            if (StringUtils.isNotBlank(tTrace)) {
                spiderTrace = tTrace;
            } else {
                spiderTrace = applicationName + "(" + line + ")";
            }
            invocation.getAttachments().put(SpiderConstant.SPIDER_TRACE_KEY, spiderTrace);
        }
        
        return invoker.invoke(invocation);
    }

    

}
