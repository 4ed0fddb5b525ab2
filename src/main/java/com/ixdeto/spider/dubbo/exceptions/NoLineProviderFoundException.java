/*
 * Runtime exception whose message names the line, interface and method that lack a provider and
 * lists the full URL of each candidate invoker.
 */
package com.ixdeto.spider.dubbo.exceptions;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.rpc.Invoker;
import com.ixdeto.spider.dubbo.SpiderConstant;

import java.text.MessageFormat;
import java.util.List;

public class NoLineProviderFoundException extends RuntimeException {

    public <T> NoLineProviderFoundException(String currentLine, String interfaceName, String methodName,
                                            List<Invoker<T>> invokers) {
        super(message(currentLine, interfaceName, methodName, invokers));
    }
    
    /**
     * URLs are appended one per line after the pattern; a null or empty list adds nothing.
     * currentLine must be non-null because equals is called on it.
     */
    private static <T> String message(String currentLine, String interfaceName, String methodName, List<Invoker<T>> invokers) {
        StringBuilder builder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(invokers)) {
            for (Invoker ivk : invokers) {
                builder.append("\n  url: " + ivk.getUrl().toFullString());
            }
        }
        // For the base line the pattern drops {0}, so the line argument goes unused and the text
        // says only that no base provider was found.
        if (currentLine.equals(SpiderConstant.SPIDER_BASE_LINE_VALUE)) {
            return MessageFormat.format(
                    "[SPIDER ERROR] NO base line provider[{1}.{2}] found!" + builder.toString(), currentLine,
                    interfaceName, methodName);
        } 
        
        return MessageFormat.format(
                    "[SPIDER ERROR] NO base line or {0} line provider[{1}.{2}] found!" + builder.toString(), currentLine,
                    interfaceName, methodName);
        
    }
    
    
}
