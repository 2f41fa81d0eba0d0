/*
 * Reads every provider list for the interface as soon as providers is called and gathers the
 * distinct class names in the order they are found. It then returns an iterator that loads and
 * builds one provider per next call. Reading errors therefore fail the providers call itself,
 * while a bad entry fails only its own next call.
 */
package com.welrator.tp.comp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Finds service providers listed in {@code META-INF/services/<interface name>} files, in class
 * path order, like java.util.ServiceLoader. A broken entry fails only when {@code next} reaches it.
 */
public class Service {

    public static <T> Iterator<T> providers(final Class<T> service) {
        final ClassLoader loader = Service.class.getClassLoader();
        final ArrayList<String> names = new ArrayList<String>();
        try {
            // Looks up the resources through the loader of Service itself, which also loads the
            // provider classes later.
            Enumeration<URL> urls = loader.getResources("META-INF/services/" + service.getName());
            while (urls.hasMoreElements()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Drops text from # onward, trims the line and skips blank lines, so a
                        // line holding only a comment adds nothing.
                        int comment = line.indexOf('#');
                        if (comment >= 0) {
                            line = line.substring(0, comment);
                        }
                        line = line.trim();
                        // Keeps the first occurrence of a name, so a provider listed in several
                        // files is built once.
                        if (line.length() > 0 && !names.contains(line)) {
                            names.add(line);
                        }
                    }
                } finally {
                    in.close();
                }
            }
        } catch (IOException ioe) {
            // An I/O failure on any list aborts the whole lookup, so no iterator is returned.
            throw new ServiceConfigurationError(service.getName() + ": " + ioe.getMessage(), ioe);
        }

        return new Iterator<T>() {
            private int index = 0;

            public boolean hasNext() {
                return index < names.size();
            }

            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // The index moves forward before loading, so after a failed entry the next call
                // goes on to the following name.
                String name = names.get(index++);
                try {
                    // Initialises the class and calls its no-argument constructor; a missing
                    // class, a missing constructor or a wrong type is wrapped the same way.
                    return service.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
                } catch (Throwable th) {
                    throw new ServiceConfigurationError(service.getName() + ": Provider " + name
                            + " could not be instantiated: " + th, th);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
