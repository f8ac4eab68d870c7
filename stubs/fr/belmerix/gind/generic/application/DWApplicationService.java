package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.r.ioda.RIODAApplicationContext;

import io.dropwizard.auth.AuthDynamicFeature;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.auth.basic.BasicCredentialAuthFilter;
import io.dropwizard.core.Application;
import io.dropwizard.core.setup.Environment;
import io.dropwizard.lifecycle.Managed;

import java.util.Optional;

import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's Dropwizard application base, which can't be had here. It keeps the
 * configuration in conf, hands a RestResourceManager to doRun, and calls stop() at shutdown. Its
 * doRun sets up Jetty websockets and a Basic-auth stand-in that lets any user name in as a DWUser.
 */
public abstract class DWApplicationService extends Application<Configuration> {
    private static final Logger LOG = LoggerFactory.getLogger(DWApplicationService.class);

    protected Configuration conf;

    public abstract String getRedirection();

    public abstract RIODAApplicationContext createApplicationContext() throws Exception;

    @Override
    public void run(Configuration configuration, Environment environment) throws Exception {
        this.conf = configuration;
        doRun(configuration, environment, new RestResourceManager(environment));
        LOG.info("Application context: {}", createApplicationContext().toJSON());
        environment.lifecycle().manage(new Managed() {
            @Override
            public void stop() throws Exception {
                DWApplicationService.this.stop();
            }
        });
    }

    public void doRun(io.dropwizard.core.Configuration configuration, Environment environment,
            RestResourceManager resourcesManager) throws Exception {
        JettyWebSocketServletContainerInitializer.configure(environment.getApplicationContext(), null);
        environment.jersey().register(new AuthDynamicFeature(new BasicCredentialAuthFilter.Builder<DWUser>()
                .setAuthenticator(credentials -> Optional.of(new DWUser(credentials.getUsername())))
                .setRealm(getName())
                .buildAuthFilter()));
        environment.jersey().register(new AuthValueFactoryProvider.Binder<>(DWUser.class));
    }

    public void stop() throws Exception {
    }
}
