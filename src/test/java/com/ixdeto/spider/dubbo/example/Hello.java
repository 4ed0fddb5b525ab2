/*
 * Service contract that the example providers export and the tests call.
 */
package com.ixdeto.spider.dubbo.example;

public interface Hello {

    String hello(String name);

}
