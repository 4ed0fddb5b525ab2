/*
 * Tests how the shared SpiderContext gets its settings. The JVM's line comes from the agent
 * option, and line, app name and ZooKeeper address come from system properties. The app name falls
 * back to the last part of user.dir. Because the context is one shared instance, the @After step
 * clears its fields and the properties, and restores user.dir.
 */
package com.ixdeto.spider.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class SpiderContextTest {

    private final SpiderContext context = SpiderContext.getContext();

    private final String userDir = System.getProperty("user.dir");

    @After
    public void reset() {
        context.setLine(null);
        context.setAppName(null);
        context.setZk(null);
        System.clearProperty("spiderLine");
        System.clearProperty("appName");
        System.clearProperty("zk");
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void agentGivesTheJvmItsLine() {
        // Of the option " gray, x", only the first comma-separated item is expected, trimmed, as
        // the line.
        PreMain.premain(" gray, x", null);
        assertEquals("gray", context.getLine());
        try {
            PreMain.premain(" ", null);
            fail("a blank option must be refused");
        } catch (RuntimeException e) {
            assertEquals("[-- agentOps is blank! --]", e.getMessage());
        }
    }

    @Test
    public void settingsComeFromSystemProperties() {
        System.setProperty("spiderLine", "blue");
        System.setProperty("appName", "order");
        System.setProperty("zk", "127.0.0.1:2181");
        assertEquals("blue", context.getLine());
        assertEquals("order", context.getAppName());
        assertEquals("127.0.0.1:2181", context.getZk());

        // Both the stored app name and the property are cleared, so the only source left is
        // user.dir.
        context.setAppName(null);
        System.clearProperty("appName");
        System.setProperty("user.dir", "/opt/apps/stock");
        assertEquals("stock", context.getAppName());
    }
}
