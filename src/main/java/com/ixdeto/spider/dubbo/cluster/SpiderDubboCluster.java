/*
 * Dubbo cluster that narrows each call's candidate providers to the caller's line before ordinary
 * failover selection. join wraps the directory in an inner FailoverClusterInvoker subclass. Its
 * doInvoke filters the invoker list that Dubbo passes in and hands the chosen sublist to the
 * inherited failover logic. The line comes from the thread line that the filter stores, falling
 * back to this JVM's line. Providers on the matching line win, then providers tagged base, and if
 * neither exists every provider is used after a log entry.
 */
package com.ixdeto.spider.dubbo.cluster;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;
import com.alibaba.dubbo.rpc.cluster.LoadBalance;
import com.alibaba.dubbo.rpc.cluster.support.FailoverClusterInvoker;
import com.ixdeto.spider.dubbo.SpiderConstant;
import com.ixdeto.spider.dubbo.SpiderContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 剔除其他泳道的provider
 *
 */
@Adaptive
public class SpiderDubboCluster implements Cluster{

	private final Logger log = LoggerFactory.getLogger(getClass());
	@Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
		log.info("[SPIDER][{}] Do Spider Cluster",SpiderContext.getContext().getLine());
		return new SpiderClusterInvoker<T>(directory);
	}
	
	class SpiderClusterInvoker<T> extends FailoverClusterInvoker<T> {
	    
		public SpiderClusterInvoker(Directory<T> directory) {
			super(directory);
		}

		/**
		 * Example: with providers tagged base, gray and blue, current line gray calls only gray,
		 * while red calls only base; with only gray and blue present, red falls through to both.
		 */
		@Override
		public Result doInvoke(Invocation invocation, List<Invoker<T>> invokers,
				LoadBalance loadbalance) throws RpcException {
			log.info("[SPIDER][{}] Do Spider Cluster Invoke",SpiderContext.getContext().getLine());
            String currentLine = SpiderContext.getContext().getThreadLine();
            List<Invoker<T>> selectedInvokerList = new ArrayList<Invoker<T>>();
            List<Invoker<T>> baseInvokerList = new ArrayList<Invoker<T>>(); 
            
            log.info("[SPIDER][{}] number of invokers: {}",SpiderContext.getContext().getLine(), invokers.size());
            
            String methodName = invocation.getMethodName();
            // Both are overwritten on each pass, so the log message shows the last provider's
            // interface and version.
            String interfaceName = null;
            String version = null;
            
            for (Invoker<T> ivk : invokers) {
                URL url = ivk.getUrl();
                interfaceName = url.getParameter(Constants.INTERFACE_KEY);
                String appLine = url.getParameter(SpiderConstant.SPIDER_LINE_KEY);
                version = url.getParameter(Constants.VERSION_KEY);
                if (StringUtils.isNotBlank(version)) {
                	log.info("[SPIDER][{}]invoke dubbo version:{}",SpiderContext.getContext().getLine(), version);
                }
                if (SpiderConstant.SPIDER_BASE_LINE_VALUE.equals(appLine)) {
                    baseInvokerList.add(ivk);
                }
                // This sits inside the loop but takes effect once: an empty thread line is
                // replaced by the JVM line on the first pass, and later passes compare against
                // that value.
                if (StringUtils.isEmpty(currentLine)) {
                    currentLine = SpiderContext.getContext().getLine();
                }
                
                // When the current line is base, base providers land in both lists, so the first
                // branch below picks them.
                if (StringUtils.isNotBlank(appLine) && appLine.equals(currentLine)) {
                    selectedInvokerList.add(ivk);
                }
            }
            
            if (CollectionUtils.isNotEmpty(selectedInvokerList)) {
                return super.doInvoke(invocation, selectedInvokerList, loadbalance);
            } else if (CollectionUtils.isEmpty(baseInvokerList)) {
                String errorMsg = MessageFormat
                        .format("[SPIDER ERROR] NO base line or {0} line provider[{1}.{2}] found!", currentLine,
                                interfaceName, methodName);
                if (StringUtils.isNotBlank(version)) {
                	errorMsg += "invoke version:" + version ; 
                }
                log.info(errorMsg);
                return super.doInvoke(invocation, invokers, loadbalance);
            }
            
            return super.doInvoke(invocation, baseInvokerList, loadbalance);
		}
	
	}

	
	
}
