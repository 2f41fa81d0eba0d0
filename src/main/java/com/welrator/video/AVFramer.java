package com.welrator.video;

import java.io.IOException;

/**
 * Interface required to be implemented by any video audio frames framer
 */
public interface AVFramer {

    /**
     * Read next frame from AV stream
     * @return next frame
     * @throws IOException if the frame cannot be read
    */
    public AVFrame readFrame() throws IOException;

}
