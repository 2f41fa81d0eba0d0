/*
 * Finds protocol, framer and codec factories lazily through Service.providers and picks one for
 * each request. Each kind has its own list, filled once on first use with the providers whose
 * initialize() returns true, kept in discovery order. The create methods try the factories in that
 * order, asking isSupported first, and return the first non-null result, or null if none gives
 * one. The usual call order, as in Test.main, is createProtocol, then connect, then createFramer,
 * then createCodec using the type of the first frame read.
 */
package com.welrator.video;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Service;
import com.welrator.tp.comp.ServiceConfigurationError;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Class for managing Protocols, Framers, Codecs creation.
 */

public class AVFactory {

    private static final Logger log = Logger.getLogger(AVFactory.class);

    /**
     * Holds the protocol factories that were discovered and accepted by initialize(). It stays
     * null until the first initProtocols call and is never reassigned after that.
     */
    private static LinkedList<AVProtocolFactory> protocols = null;

    private AVFactory() {
    }

    /**
     * Runs its body at most once, because the null check sits inside a synchronized method. Every
     * createProtocol call goes through here first.
     */
    private static synchronized void initProtocols() {
        if (protocols == null) {
            protocols = new LinkedList<AVProtocolFactory>();
            Iterator iter;
            try {
                iter = Service.providers(AVProtocolFactory.class);
            } catch (ServiceConfigurationError sce) {
                log.fatal("BUG! Unable get service providers: " + sce.getMessage(), sce);
                System.exit(1);
                // The return is needed because the compiler does not know that System.exit never
                // returns; without it, iter would not be definitely assigned below.
                return;
            }
            while (iter.hasNext()) {
                // A ServiceConfigurationError from next() drops only that provider, and the loop
                // goes on with the remaining entries.
                try {
                    AVProtocolFactory factory = (AVProtocolFactory) iter.next();
                    if (factory.initialize()) {
                        protocols.add(factory);
                    } else
                        log.debug(factory.getClass().getName() + " not compatible - Skip!");
                } catch (ServiceConfigurationError sce) {
                    log.warn("Unable to allocate AVProtocolFactory. Skip!: " + sce.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when no factory accepts the URL or when every accepting factory returns null.
     */
    public static AVProtocol createProtocol(URL avUrl) {
        AVProtocol protocol;
        initProtocols();
        for (AVProtocolFactory f : protocols) {
            if (!f.isSupported(avUrl))
                continue;
            protocol = f.createProtocol(avUrl);
            if (protocol != null)
                return protocol;
        }
        return null;
    }

    private static LinkedList<AVFramerFactory> framers = null;

    /**
     * Does the same lazy, once-only discovery as initProtocols, but for framer factories.
     */
    private static synchronized void initFramers() {
        if (framers == null) {
            framers = new LinkedList<AVFramerFactory>();
            Iterator iter;
            try {
                iter = Service.providers(AVFramerFactory.class);
            } catch (ServiceConfigurationError sce) {
                log.fatal("BUG! Unable get service providers: " + sce.getMessage(), sce);
                System.exit(1);
                return;
            }
            while (iter.hasNext()) {
                try {
                    AVFramerFactory factory = (AVFramerFactory) iter.next();
                    if (factory.initialize()) {
                        framers.add(factory);
                    } else
                        log.debug(factory.getClass().getName() + " not compatible - Skip!");
                } catch (ServiceConfigurationError sce) {
                    log.warn("Unable to allocate AVFramerFactory. Skip!: " + sce.getMessage());
                }
            }
        }
    }

    /**
     * Test.main calls this after connect(). The first factory whose isSupported accepts avProto
     * and that returns a non-null framer wins.
     */
    public static AVFramer createFramer(AVProtocol avProto) {
        AVFramer framer;
        initFramers();
        for (AVFramerFactory f : framers) {
            if (!f.isSupported(avProto))
                continue;
            framer = f.createFramer(avProto);
            if (framer != null)
                return framer;
        }
        return null;
    }

    private static LinkedList<AVCodecFactory> codecs = null;
    /**
     * Does the same lazy, once-only discovery as initProtocols, but for codec factories.
     */
    private static synchronized void initCodecs() {
        if (codecs == null) {
            codecs = new LinkedList<AVCodecFactory>();
            Iterator iter;
            try {
                iter = Service.providers(AVCodecFactory.class);
            } catch (ServiceConfigurationError sce) {
                log.fatal("BUG! Unable get service providers: " + sce.getMessage(), sce);
                System.exit(1);
                return;
            }
            while (iter.hasNext()) {
                try {
                    AVCodecFactory factory = (AVCodecFactory) iter.next();
                    if (factory.initialize()) {
                        codecs.add(factory);
                    } else
                        log.debug(factory.getClass().getName() + " not compatible - Skip!");
                } catch (ServiceConfigurationError sce) {
                    log.warn("Unable to allocate AVCodecFactory. Skip!: " + sce.getMessage());
                }
            }
        }
    }

    /**
     * Picks a codec by format pair. Example: if factories A and B both accept ("jpeg",
     * "java.awt.Image"), A is used when it comes first in discovery order and returns non-null; if
     * A returns null, B is tried next.
     */
    public static AVCodec createCodec(String fromFormat, String toFormat) {
        AVCodec codec;
        initCodecs();
        for (AVCodecFactory f: codecs) {
            if (!f.isSupported(fromFormat, toFormat))
                continue;
            codec = f.createCodec(fromFormat, toFormat);
            if (codec != null)
                return codec;
        }
        return null;
    }

}
