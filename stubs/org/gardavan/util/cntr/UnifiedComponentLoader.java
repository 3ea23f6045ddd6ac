/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.cntr;

/**
 * Loads components by class name through the current thread's context class loader.
 */
public class UnifiedComponentLoader implements ComponentLoader {

    @Override
    public Class loadComponent(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    @Override
    public void close() {
    }
}
