package weaver.monitor.robot.core.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The one Guice injector of the robot. The core and every plugin take their shared objects from
 * it, e.g. the singleton GuiceSchedulerRobot.
 */
public class GuiceFactory {

    private final Injector injector;

    private GuiceFactory() {
        this.injector = Guice.createInjector();
    }

    public static GuiceFactory getInstance() {
        return GuiceFactoryHolder.instance;
    }

    private static class GuiceFactoryHolder {
        private static final GuiceFactory instance = new GuiceFactory();
    }

    public <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }
}
