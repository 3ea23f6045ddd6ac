/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.base.interfaces;

public interface Initializable {

    void initialize();

    void destroy();
}
