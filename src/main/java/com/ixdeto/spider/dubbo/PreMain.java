/*
 * Java agent entry point that takes the first comma-separated field of the agent options, trimmed,
 * as this JVM's line and stores it in the shared context; blank options throw a RuntimeException.
 */
package com.ixdeto.spider.dubbo;

import java.lang.instrument.Instrumentation;

import org.apache.commons.lang3.StringUtils;

public class PreMain {

    public static void premain(String agentOps, Instrumentation inst) {
        System.out.println("=========== Do Spider PreMain ===========");

        if (StringUtils.isBlank(agentOps)) {
            throw new RuntimeException("[-- agentOps is blank! --]");
        }

        // Only the first field counts: options " gray ,x" give the line "gray".
        String[] args = agentOps.split(",");
        String spiderLine = args[0].trim();
        SpiderContext.getContext().setLine(spiderLine);

        System.out.println("[-- spider line: " + spiderLine + " --]");

    }
}
