/*
 * Sends the firmware in 20-byte packets, polling every 100 ms on whatever thread runs it. Each
 * packet is read from firmwareStream, checksummed, stamped into expectedAck with its index and XOR
 * value, and sent through client.ISPCommand. The upgrading flag gates each send, and while it is
 * false the loop only sleeps.
 */
package com.torrodor.bluetooth.le;

import java.io.IOException;

final class IspWriteLoop implements Runnable {
    final BLEISP isp;
    
    IspWriteLoop(final BLEISP bleisp) {
        this.isp = bleisp;
    }

    @Override
    public final void run() {
        try {
            // The loop ends when writtenLength passes totalLength, when the stream returns -1, or
            // on interrupt.
            while(this.isp.writtenLength <= this.isp.totalLength){
                Thread.sleep(100);
                
                //more write
                int _xorValue = 0;
                if(this.isp.upgrading){
                    // A fresh zero-filled buffer each pass means a short last read is checksummed
                    // with zero padding, while ISPCommand is given only sentLength.
                    this.isp.ispBuffer = new byte[20];
                    try {
                        this.isp.sentLength = this.isp.firmwareStream.read(this.isp.ispBuffer, 0, 20);
                        if(this.isp.sentLength < 0){
                            break;
                        }
                        this.isp.writtenLength = this.isp.writtenLength + this.isp.sentLength;
                        
                        if(this.isp.ispBuffer.length > 0 && this.isp.ispBuffer.length == 20){
                            _xorValue = BLEISP.checksum(this.isp.ispBuffer);
                            BLEISP.log("xorValue:"+String.format("%02X", (byte)_xorValue));
                        }
    
                        // Indices run 0 to 255: after 255 is sent, packetIndex is 256, and the
                        // next pass resets it to 0.
                        if((this.isp.packetIndex + 1) > 256){
                            this.isp.packetIndex = 0;
                        }
                        
                        this.isp.expectedAck[3] = (byte)this.isp.packetIndex;   //packet index
                        this.isp.packetIndex++;
                        this.isp.expectedAck[5] = (byte)_xorValue;              //xor value
                        
                        BLEISP.stopUpgrading(this.isp);
                        this.isp.client.ISPCommand(this.isp.ispBuffer, this.isp.sentLength);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }//end while
        } catch (InterruptedException ex) {
            BLEISP.log("Exception:"+ex);
        }
    }

}
