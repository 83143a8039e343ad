package com.zenvilin.proxima;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.ProxServer;

/**
 * Robolectric, the Android host here, with the back-end stand-in running beside it: the server starts once, on a
 * free loopback port, before the application class is loaded, and the app's setting points at it. The stand-in's
 * classes are shared with the sandbox, so a test can read what the server stored.
 */
public class ProxRunner extends RobolectricTestRunner {
    /** The account that the stand-in makes a moderator (its start option). */
    public static final String ADMIN = "modo@app.example";
    public static final ProxServer SERVER;

    static {
        try {
            SERVER = ProxServer.start(0, ADMIN);
            SERVER.pointApp();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public ProxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").doNotAcquireClass(ProxRunner.class.getName()).build();
    }
}
