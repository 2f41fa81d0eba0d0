package com.welrator.video;

/**
 * Factory interface required to be implemented by any factory for video audio frames codecs
 *
 * This factories are enumerated from inside of AVFactory class with help of Services framework, so
 * 'META-INF/services/com.welrator.video.AVCodecFactory' file should contains list of factory classes
 */
public interface AVCodecFactory {

    /**
     * Initialize codec engine
     *
     * @return true if codec engine current instance can create codec
     */
    public boolean initialize();

    /**
     * Check if current codec engine supports creating a codec to convert from 'src' format to 'dst' format
     *
     * @param fromFormat 'src' format
     * @param toFormat 'dst' format
     * @return true if current codec engine instance can create a codec for specified conversion
     */
    public boolean isSupported(String fromFormat, String toFormat);

    /**
     * Create codec to convert from 'src' format to dst format
     *
     * @param fromFormat 'src' format
     * @param toFormat 'dst' format
     * @return new codec or null - if isSupported(fromFormat, toFormat) returned false
     */
    public AVCodec createCodec(String fromFormat, String toFormat);
}
