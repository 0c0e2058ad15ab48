package com.alibaba.china.ascepter.client.application;

/**
 * A class of a client application: a web app keeps its own copy of it (see JettyWebAppContextTest).
 */
public class ClientProbe {
}
