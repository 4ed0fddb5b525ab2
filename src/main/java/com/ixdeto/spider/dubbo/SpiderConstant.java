/*
 * Attachment and URL parameter keys, the base line value and a ZooKeeper root path.
 */
package com.ixdeto.spider.dubbo;

public interface SpiderConstant {
    
    String SPIDER_LINE_KEY = "spiderLine";
    
    String SPIDER_BASE_LINE_VALUE = "base";
    
    String SPIDER_TRACE_KEY = "spiderTrace"; 
    
    String ZK_ROOT = "/spider";

}
