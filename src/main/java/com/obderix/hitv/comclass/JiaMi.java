/*
 * Reads a whole stream into memory and returns it as a ByteArrayInputStream, undoing a single-byte
 * XOR when the stream starts with the marker header. A first loop fills the 16-byte header. A
 * second loop reads the body in 1024-byte steps into a growing array, and decoding runs only once
 * the end of the stream is reached. Any IOException, or a stream shorter than 16 bytes, gives
 * null.
 */
package com.obderix.hitv.comclass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JiaMi {
  
    public static InputStream jiemi(InputStream is, int buffersize){
        byte[] firstbuf = new byte[16];
        int bytesRead = 0; //接受到的字节数
        int downLoadFileSize = 0;
        boolean isjiami = true;
        // 16-byte header: bytes 0..11 equal to 0..11 mark an encrypted file, bytes 12..15 hold its big-endian length
        while (true) {
            try {
                // A read may return fewer bytes than asked for, so the offset advances until
                // exactly 16 bytes are in hand.
                bytesRead = is.read(firstbuf, downLoadFileSize,
                        16 - downLoadFileSize);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (bytesRead == -1) {
              return null;
            } else {
                downLoadFileSize += bytesRead;
            }
            if (downLoadFileSize == 16)
            {
              for(int i = 0; i < 12; i++)
              {
                if((firstbuf[i] & 0xff) != i)
                {
                  isjiami = false;
                  break;
                }
              }
              break;
            }
        }
        
        byte[] buf;
        int bufferlength = 0;
        if(isjiami) //加密文件
        {
          // The header is left out of the output, because the body is written from offset 0.
          downLoadFileSize = 0;
          bufferlength = 0;
          long declaredlength = ((long) (firstbuf[12] & 0xff)) << 24;
          declaredlength |= (firstbuf[13]&0xff) << 16;
          declaredlength |= (firstbuf[14]&0xff) << 8;
          declaredlength |= (firstbuf[15]&0xff);
          // the declared length is only an initial capacity; the buffer grows with the data actually read
          bufferlength = (int) Math.min(declaredlength + 1028, Math.max(buffersize, 1028));
          buf = new byte[bufferlength];
        }
        else
        {
          buf = new byte[buffersize];
          // For a plain file the header bytes are file content, so they are kept and the body read
          // continues at offset 16.
          for(int i = 0; i < 16; i++) buf[i] = firstbuf[i];
          bufferlength = buffersize;
        }
        
        while (true) {
            bytesRead = -1;
            try {
                bytesRead = is.read(buf, downLoadFileSize,
                        1024);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (bytesRead == -1) {//文件结束
              if(isjiami)
              {
                // Only the bytes actually read are decoded, each XORed with 0x6c; the unused
                // capacity after them is left untouched.
                for(int i = 0; i < downLoadFileSize; i++) //解密
                {
                  buf[i] = (byte) (buf[i] ^ 0x6c);
                }
              }
                break;
            } else {//文件未结束
                downLoadFileSize += bytesRead;
                // Growth keeps at least 1024 free bytes for the next read; for example, a
                // 1128-byte buffer holding 200 bytes has 928 left, so it doubles to 2256 and the
                // 200 bytes are copied over.
                if (bufferlength - downLoadFileSize < 1024 )//剩余空间太少-扩展
                {
                    bufferlength = bufferlength * 2;
                    byte[] tempbuffer = new byte[bufferlength];
                    for(int i = 0; i < downLoadFileSize; i++)
                        tempbuffer[i] = buf[i];                  
                    buf = tempbuffer;
                }
            }
        }
        return new ByteArrayInputStream(buf, 0, downLoadFileSize);
    }
}
