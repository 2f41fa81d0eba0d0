package com.welrator.video;

import java.net.URL;

/**
 * Factory interface required to be implemented by any protocol driver provider
 *
 * This factories are enumerated from inside of AVFactory class with help of Services framework, so
 * 'META-INF/services/com.welrator.video.AVProtocolFactory' file should contains list of factory classes
 */
public interface AVProtocolFactory {

    /**
     * Initialize protocol engine
     *
     * This method will be called once by AVFactory before first factory use.
     * AVFactory will check return value. If false is returned factory will be skipped.
     *
     * @return true if protocol engine current instance can create protocol
     */
    public boolean initialize();

    /**
     * Check if current protocol engine supports specified java protocol scheme
     *
     * @param scheme URL scheme
     * @return true if current protocol engine instance support given URL schemes family
     */
    public boolean isSupported(String scheme);

    /**
     * Check if current protocol engine supports creating an AVProtocol for specified url
     *
     * @param url URL to check
     * @return true if current protocol engine instance can create a protocol for specified url
     */
    public boolean isSupported(URL url);

    /**
     * Create new protocol driver instance
     *
     * @param url URL to extract AV stream from
     * @return new protocol driver instance or null - if isSupported(url) returned false
     */
    public AVProtocol createProtocol(URL url);

}
