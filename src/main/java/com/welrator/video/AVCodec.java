package com.welrator.video;

import java.io.IOException;

/**
 * Interface required to be implemented by any video audio frames codec
 */
public interface AVCodec {

    /**
     * 'encode'/'decodes' specified input AVFrame to output AVFrame
     *
     * @param inFrame  input AVFrame
     * @param outFrame output AVFrame (can be the same as 'inFrame')
     * @return true if frame encoded/decoded successfully
     * @throws IOException if some error occur. If error is occur frame can be already partially 'encoded/decoded' to outFrame
     */
    public boolean codec(AVFrame inFrame, AVFrame outFrame) throws IOException;

}
