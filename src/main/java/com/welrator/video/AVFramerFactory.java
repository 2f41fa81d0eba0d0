package com.welrator.video;

/**
 * Factory interface required to be implemented by any factory for video audio streams framers
 *
 * This factories are enumerated from inside of AVFactory class with help of Services framework, so
 * 'META-INF/services/com.welrator.video.AVFramerFactory' file should contains list of factory classes
 */

public interface AVFramerFactory {

    /**
     * Initialize framer engine
     *
     * This method will be called once by AVFactory before first factory use.
     * AVFactory will check return value. If false is returned factory will be skipped.
     *
     * @return true if framer engine current instance can create framer
     */
    public boolean initialize();

    /**
     * Check if current framer engine supports creating framers for specified protocol
     * @param avProto AV Protocol instance for which framers should be checked
     * @return true if current framer engine instance can create a framer for specified AV protocol
     */
    public boolean isSupported(AVProtocol avProto);

    /**
     * Create new framer to handle AVStream extracted from given protocol
     *
     * @param avProto AV Protocol from which AVStream should be extracted
     * @return new framer or null - if isSupported(AVProtocol) returned false
     */
    public AVFramer createFramer(AVProtocol avProto);

}
