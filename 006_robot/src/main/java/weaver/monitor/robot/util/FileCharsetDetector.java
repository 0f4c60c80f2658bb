/*
 * Decides whether a file's bytes form valid UTF-8. It first tests for the EF BB BF marker.
 * Otherwise it rescans from the start: each lead byte gives a sequence length, and that many minus
 * one bytes matching 10xxxxxx must follow. StreamBuffer hands out one byte at a time and can
 * replay its first fill, which the rescan after the marker test depends on.
 */
package weaver.monitor.robot.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BOMInputStream;

public class FileCharsetDetector {

    public static boolean check(File file) throws IOException {
        System.nanoTime();

        InputStream bufferedIn = null;
        BOMInputStream bomIn = null;
        try {

            bomIn = new BOMInputStream(new FileInputStream(file));
            bufferedIn = new BufferedInputStream(bomIn);

            StreamBuffer buffer = new StreamBuffer(bufferedIn, 1024);
            // && stops at the first mismatch, so up to three bytes may already be consumed; redo
            // then rewinds to the first byte.
            if ((buffer.next() == 0xEF && buffer.next() == 0xBB &&  buffer.next() == 0xBF)){    //utf-8 with bom
                return true;
            }else {
                buffer.redo();
                int ch = 0;
                loop: while ((ch = buffer.next()) != -1) {
                    int n = 0;
                    // 00–7F is a single byte and 80–BF is a stray continuation byte. C0–DF, E0–EF
                    // and F0–F7 start 2-, 3- and 4-byte sequences, and F8–FB and FC–FD start the
                    // 5- and 6-byte forms. FE and FF fail; e.g. E4 B8 AD sets n to 3 and checks
                    // two continuation bytes.
                    if (ch <= 0x7F) {
                        n = 1;
                    } else if(ch <= 0xBF){
                        return false;
                    }else if( ch <= 0xdf) {
                        n = 2;
                    } else if( ch <= 0xef) {
                        n = 3;
                    } else if( ch <= 0xf7) {
                        n = 4;
                    } else if( ch <= 0xfb) {
                        n = 5;
                    } else if( ch <= 0xfd) {
                        n = 6;
                    } else {
                        return false;
                    }

                    while (--n > 0) {
                        // Masking with 0xC0 keeps the top two bits, which must be 10; end of
                        // stream gives -1, which masks to 0xC0, so a sequence cut off at the end
                        // returns false.
                        if ((buffer.next() & 0xC0) != 0x80){
                            return false;
                        }
                    }
                }
                // Reached only when every sequence was complete; an empty file also ends here and
                // counts as UTF-8.
                return true;
            }

        }finally {
            if(bufferedIn != null){
                bufferedIn.close();
            }

            if(null != bomIn){
                bomIn.close();
            }
        }
    }


    /**
     * Byte-at-a-time reader over a reusable array; the minimum size of 3 lets the three marker
     * bytes sit in the first fill that redo replays.
     */
    static class StreamBuffer{
        final InputStream in;
        final byte[] buf;
        /**
         * pos is the index of the byte last returned, -1 before any; len is the count from the
         * last read, or -1 once the stream has ended.
         */
        int pos = -1, len;
        public StreamBuffer(InputStream in, int size) {
            this.in = in;
            if(size < 3) size = 3;
            buf = new byte[size];
        }

        // 回到缓冲区开头，下次 next() 重新读取第一个字节
        public void redo(){
            pos = -1;
        }

        public int next() throws IOException {
            // After a read has reported end of stream and a position has been taken, keep
            // returning -1 without calling read again.
            if(len <= 0 && pos >= 0){
                return -1;
            }
            // When pos runs past the filled bytes, refill the array and restart at 0; with 1024
            // bytes, returning the 1025th byte triggers the second read.
            if(++pos == len){
                if((len = in.read(buf)) <= 0) {
                    return -1;
                }else {
                    pos = 0;
                }
            }
            // Masking turns the signed byte into 0–255, so 0xEF compares as 239 rather than -17.
            return buf[pos] & 0xFF;
        }
    }

}
