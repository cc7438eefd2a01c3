/*
 * Ties the generic network connection configurator to UdpConnection, passing the given encoder and
 * decoder unchanged to the superclass.
 */
package com.quatelor.comm.net;

import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;

public class UdpConnectionConfigurator extends NetConnectionConfigurator<UdpConnection> {

    public UdpConnectionConfigurator(
        Encoder<Object, ByteBuffer> encoder,
        Decoder<ByteBuffer, Object> decoder) {
        super(encoder, decoder);
    }

}
