/*
 * Deploys the engine just before the web app starts, giving it this context's class loader as the
 * fallback; the home is ascepter.home or ~/ascepter. Because dp is kept, a restart does not deploy
 * again.
 */
package com.alibaba.china.ascepter.container.jetty;

import java.io.File;

import org.eclipse.jetty.webapp.WebAppContext;

public class JettyWebAppContext extends WebAppContext {

    AscepterDeployment dp;

    @Override
    public void configure() throws Exception {
        super.configure();
    }


    @Override
    protected void doStart() throws Exception {
        if (dp == null) {
            dp = new AscepterDeployment();
            dp.addAppClassLoader(getClassLoader());
            dp.setAscepterHome(System.getProperty("ascepter.home", new File(System.getProperty("user.home"), "ascepter").getAbsolutePath()));
            dp.deploy();
        }
        super.doStart();
    }

}
