/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.lang.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

public abstract class ClassLoaderUtils {

    public interface ClassFilter {

        boolean isMatch(Class clazz);
    }

    /**
     * @return the classes of the packages on the class path, sub-packages too when recursive,
     *         that the filter accepts
     */
    public static Set<Class> scanPackages(List<String> packages, ClassFilter classFilter,
            boolean recursive) {
        String[] names = packages.toArray(new String[0]);
        ClassGraph classGraph = new ClassGraph();
        classGraph = recursive ? classGraph.acceptPackages(names)
                : classGraph.acceptPackagesNonRecursive(names);
        Set<Class> classes = new LinkedHashSet<>();
        try (ScanResult scanResult = classGraph.scan()) {
            for (Class<?> clazz : scanResult.getAllClasses().loadClasses()) {
                if (classFilter.isMatch(clazz)) {
                    classes.add(clazz);
                }
            }
        }
        return classes;
    }
}
