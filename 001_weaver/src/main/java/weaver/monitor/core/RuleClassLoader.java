package weaver.monitor.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of one rule cluster: the jars of its folder and of its lib folder, over the loader
 * of the cluster it depends on, or over the web application's loader. A cluster whose folder holds
 * no jar takes every class from its parent.
 */
public class RuleClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    public RuleClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
