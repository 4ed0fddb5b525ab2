package com.ixdeto.spider.dubbo;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide singleton; the line is per JVM, while the thread line and trace are per thread and
 * are never cleared here; the filter resets them when a provider thread takes a request.
 */
public class SpiderContext {
    
    private final static SpiderContext instance = new SpiderContext();
    
    private String appName;
    
    private String line;
    
    private String zk;
    
    private ThreadLocal<String> threadLineTL = new ThreadLocal<String>();
    
    private ThreadLocal<String> threadTrace = new ThreadLocal<String>();
    
    private SpiderContext() {
        
    }
    
    /**
     * Return the instance of the context
     * 
     * @return SpiderContext
     */
    public static SpiderContext getContext() {
        return instance;
    }
    
    /**
     * 
     * @param line
     */
    public synchronized void setLine(String line) {
        this.line = line;
    }
    
    /**
     * 
     * @return line name
     */
    public synchronized String getLine() {
        // Falls back to -DspiderLine only while no line was set; once read, the property value is
        // cached, even if it was null.
        if (line == null) {
            line = System.getProperty("spiderLine");
        }
        return line;
    }
    
    /**
     * Return the name of thread line
     * 
     * @return lineId
     */
    public String getThreadLine() {
        return threadLineTL.get();
    }
    
    /**
     * Set the name of thread line
     * 
     * @param threadLine
     */
    public void setThreadLine(String threadLine){
         threadLineTL.set(threadLine);
    }
    
    /**
     * Return the trace string of request
     * 
     * @return trace
     */
    public String getThreadTrace() {
        return threadTrace.get();
    }
    
    /**
     * Set the trace string of request
     * 
     * @param threadTrace
     */
    public void setThreadTrace(String threadTrace){
        this.threadTrace.set(threadTrace);
   }
    
    /**
     * Return the Zookeeper address of application
     * 
     * @return zk address
     */
    public String getZk() {
        // Unlike getLine, this and getAppName are not synchronized; concurrent first calls may
        // both read the property, which gives the same value.
        if (StringUtils.isBlank(zk)) {
            zk = System.getProperty("zk");
        }
        return zk;
    }
    
    /**
     * Set the Zookeeper address of application
     * 
     * @param zk
     */
    public void setZk(String zk) {
        this.zk = zk;
    }

    /**
     * Return the name of application which should configured by -DappName
     * 
     */
    public String getAppName() {
        if (StringUtils.isBlank(appName)) {
            appName = System.getProperty("appName");
            if (StringUtils.isBlank(appName)) {
                // With no -DappName, the last path segment of the working directory is used, e.g.
                // "/opt/apps/order" gives "order".
                String userDir = System.getProperty("user.dir");
                appName = userDir.substring(userDir.lastIndexOf(File.separator) + 1);
            }
        }
        return appName;
    }

    /**
     * Set the name of application
     * 
     * @param appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
}
