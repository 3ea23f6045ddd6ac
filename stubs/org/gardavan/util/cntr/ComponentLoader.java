/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.util.cntr;

public interface ComponentLoader {

    Class loadComponent(String className) throws ClassNotFoundException;

    void close();
}
