/*
 * Fetches server content over HTTP with URLConnection. downFile copies the raw response body into
 * a local file. downTips, downCate and downSearchResult pass the response through JiaMi.jiemi and
 * hand the resulting stream to a ReadXML parser that fills an object the caller supplies. Every
 * method follows the same pattern: connect with 2500 ms timeouts and retry once on failure, then
 * open the input stream and, if that fails, reopen it on a fresh connection with 3500 ms timeouts.
 * All methods are static synchronized, so only one of them runs at a time, and downSearchResult
 * may rewrite the shared CommonDefine.HTTPSITE that downFile also reads.
 */
package com.obderix.hitv.requestInternet;

import android.util.Log;

import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.hitv.comclass.JiaMi;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.comclass.XMLClass.SearchKeyTips;
import com.obderix.hitv.parseXML.ReadXML;
import com.obderix.hitv.util.CommonDefine;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 *   下载文件;其他的，读取XML等需要更改的话，会也需要了解上面对于通过http方式获取东西的相应方法;
 */
public class DownFileHelper {
    private static byte[] buff = new byte[1024];
    private static long startTime = 0, endTime = 0, connectTime1 = 0, getInputTime1 = 0, reStartTime = 0, connectTime2 = 0, inputTime2 = 0, startWriteFileTime = 0, writeTime = 0;
    private static long jiemiStartTime = 0, jiemiEndTime = 0;
    /**
     * Secondary host that downSearchResult falls back to on its second pass for relative paths;
     * while it is in use it is also written into CommonDefine.HTTPSITE.
     */
    private static String httpsite2 = "http://v2.api.example";

    /**
     * Checked exception that every download method declares and that the ReadXML parsers can
     * throw; the methods here catch and log it and never throw it themselves.
     */
    public static class ApiException extends Exception
    {
        public ApiException(String detailMessage) {
            super(detailMessage);
        }

        public ApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
    public static synchronized String downFile(String url, String filename) throws ApiException
    {
        URLConnection conn = null;
        InputStream is = null;
        int loopTimes = 0;
        if (url.indexOf("http://") != 0)
        {
            url = CommonDefine.HTTPSITE+ url ;
        }
        try
        {
            URL myURL = new URL(url);
            conn = myURL.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setDoInput(true);
            // The referer header is set to the requested URL itself, on this attempt and on both
            // retries below.
            conn.addRequestProperty("referer", url);
            conn.connect();
        } catch (Exception e)
        {
            // A failed connect gets exactly one identical second attempt with the same 2500 ms
            // timeouts; if that also fails, the method returns "" before any file is created.
            e.printStackTrace();
            try{
                URL myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setDoInput(true);
                conn.addRequestProperty("referer", url);
                conn.connect();
            }catch (Exception e1){
                e1.printStackTrace();
                return "";
            }
        }
        // Opening the stream can fail even after connect succeeded, so a brand-new connection with
        // longer 3500 ms timeouts is tried once before giving up with "".
        try{
            is = conn.getInputStream();
        }catch (Exception e){
            e.printStackTrace();
            try {
                if (loopTimes !=0)
                {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                URL myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                conn.setDoInput(true);
                conn.addRequestProperty("referer", url);
                conn.connect();
                is = conn.getInputStream();
            } catch (Exception e1){
                e1.printStackTrace();
                return "";
            }
        }


        // FileOutputStream creates the file or truncates an existing one; creation is tried twice,
        // and the input stream is closed before returning "" so the connection is not left open.
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(filename);
        } catch (IOException e)
        {
            e.printStackTrace();
            try{
                fos = new FileOutputStream(filename);
            }catch (FileNotFoundException e1){
                e1.printStackTrace();
                try {
                    if (is != null)
                    {
                        is.close();
                    }
                    if (fos != null)
                    {
                        fos.close();
                    }
                }catch (Exception e2){
                    e2.printStackTrace();
                }
                return "";
            }
        }
        // Copies in 1024-byte chunks until read returns -1, writing only numread bytes each time;
        // a 2348-byte body is written as 1024 + 1024 + 300. downLoadFileSize totals the bytes but
        // is not returned.
        byte[] buf = new byte[1024];
        int numread;
        int downLoadFileSize = 0;
        while (true)
        {
            numread = -2;

            try {
                numread = is.read(buf);
            } catch (IOException e) {
                // A read error closes both streams and returns "" at once, leaving a partially
                // written file on disk.
                e.printStackTrace();
                if (is != null)
                {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if (fos != null)
                {
                    try {
                        fos.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return "";
            }
            if (numread == -1) break;
            try {
                fos.write(buf, 0, numread);
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing filename makes the caller see failure even though the loop then exits
                // normally and the streams are closed below.
                filename = "";
                break;
            }
            downLoadFileSize += numread;
        }
        // Every path that reaches this point closes both streams here; close errors are only
        // logged.
        if (is != null)
        {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fos != null)
        {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filename;
    }
    /**
     * Same fetch, decrypt and parse sequence as downTips, but the parser's return code is ignored:
     * it returns 108 only when connecting or opening the stream fails twice, and 0 otherwise.
     * downTips calls it while already holding the class lock, which works because synchronized is
     * reentrant.
     */
    public static synchronized int downTipsRetry(String url, SearchKeyTips tips) throws ApiException
    {
        URLConnection conn = null;
        InputStream is = null;
        URL myURL = null;
        try
        {
            myURL = new URL(url);
            conn = myURL.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setDoInput(true);
            conn.connect();
        } catch (Exception e) // 网站故障
        {
            try {
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setDoInput(true);
                conn.connect();
            } catch (Exception e1) {
                // Both attempts share the same 2500 ms timeouts; only the stream-opening retry
                // below lengthens them to 3500 ms.
                e.printStackTrace();
                return 108;
            }
        }
        try{
            is = conn.getInputStream();
        }catch (Exception e){
            try
            {
                if (is != null)
                {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
            } catch (Exception e1){
                    e1.printStackTrace();
                    return 108;
            }
        }

        // The raw stream is wrapped by JiaMi.jiemi with the argument 10240, and only the wrapped
        // stream is given to the parser.
        InputStream  outis = JiaMi.jiemi(is, 10240);
        try
        {
            // Parse exceptions are logged and swallowed, so tips may be left partly filled while
            // the method still returns 0.
            ReadXML.readTipsXML(outis, tips);
        }catch (ApiException e){
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The raw and the wrapped stream are closed separately so that both are released whether
        // or not closing the wrapper closes the raw stream.
        try {
            if (is != null)
            {
                is.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (outis != null)
        {
            try
            {
                outis.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Returns 108 when the connection or stream cannot be obtained after the retries, and 0
     * otherwise, whatever the parse result. When readTipsXML reports a nonzero code, the whole
     * download is repeated once through downTipsRetry, and that call's result is discarded.
     */
    public static synchronized int downTips(String url, SearchKeyTips tips) throws ApiException
    {
        URLConnection conn = null;
        InputStream is = null;
        URL myURL = null;
        try
        {
            myURL = new URL(url);
            conn = myURL.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setDoInput(true);
            conn.connect();
        } catch (Exception e) // 网站故障
        {
            e.printStackTrace();
            try {
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setDoInput(true);
                conn.connect();
            } catch (Exception e1) {
                e.printStackTrace();
                return 108;
            }
        }
        try{
            is = conn.getInputStream();
        }catch (Exception e){
            try
            {
                if (is != null)
                {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // This second attempt sets no doInput and calls no connect;
                // URLConnection.getInputStream opens the connection itself, and doInput already
                // defaults to true.
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                is = conn.getInputStream();
            } catch (Exception e1){
                e1.printStackTrace();
                return 108;
            }
        }
        InputStream  outis = JiaMi.jiemi(is, 10240);
        // errCode stays 0 if the parser throws, so an exception does not trigger the retry; only a
        // nonzero return code does.
        int errCode = 0;
        try
        {
            errCode = ReadXML.readTipsXML(outis, tips);
        }catch (ApiException e){
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            if (is != null)
            {
                is.close();
            }
            outis.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (outis != null)
        {
            try
            {
                outis.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // For example, if readTipsXML returns 1, downTipsRetry fetches and parses the same url
        // into the same tips object once more.
        if (errCode != 0)
        {
            downTipsRetry(url, tips);
        }
        return 0;
    }

    /**
     * Returns 105 when connecting or opening the stream fails after the retries; otherwise it
     * returns the code from ReadXML.readCateXML_mvc, which receives the url as well as the cate
     * object to fill. If the parser throws, the result is 0.
     */
    public static synchronized int downCate(String url, CateXMLItem cate) throws ApiException
    {
        URLConnection conn = null;
        InputStream is = null;
        int errCode = 105;
        URL myURL = null;
        try
        {
            myURL = new URL(url);
            conn = myURL.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setDoInput(true);
            conn.connect();
        } catch (Exception e) // 网站故障
        {
            // The Log.i tags mark each failure and retry stage so that the logs show which attempt
            // failed.
            Log.i("DownFileHelper","catch err  -----downCate-----");
            e.printStackTrace();
            try
            {
                Log.i("DownFileHelper","retry Connection -----downCate-----");
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setDoInput(true);
                conn.connect();
            } catch (Exception e1)
            {
                Log.i("DownFileHelper","catch retry connect error  -----downCate-----");
                e1.printStackTrace();
                return 105;
            }
        }
        try{
            is = conn.getInputStream();
        }catch (Exception e){
            Log.i("DownFileHelper","catch get inputstream error -----downCate-----");
            e.printStackTrace();
            try
            {
                Log.i("DownFileHelper","retry -----downCate-----");
                if (is != null)
                {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                is = conn.getInputStream();
            } catch (Exception e1){
                Log.i("DownFileHelper","catch get inputstream err retry -----downCate-----");
                e.printStackTrace();
                return 105;
            }
        }
        InputStream outis = JiaMi.jiemi(is, 10240);

        // Reset before parsing so that a parser exception yields 0 rather than the earlier failure
        // value.
        errCode = 0;
        try
        {
            errCode = ReadXML.readCateXML_mvc(outis, cate, url);
        }catch (ApiException e){
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Both streams are closed on the success path whatever the parser returned.
        if (is != null)
        {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outis != null)
        {
            try
            {
                outis.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return errCode;
    }

    /**
     * Works in two phases, each with up to two passes: phase one establishes a connection and
     * phase two opens its input stream; the stream is then decrypted and parsed into seriesTag.
     * Returns 109 when both phases' retries fail, otherwise readSearchResult's code, or 0 if the
     * parser throws. For a relative path the second pass switches to httpsite2 and writes it into
     * CommonDefine.HTTPSITE.
     */
    public static synchronized int downSearchResult(String _url, MovieSeriesTAG seriesTag) throws ApiException
    {
        URLConnection conn = null;
        InputStream is = null;
        URL myURL = null;
        int loopTimes = 0;
        boolean getOK = false;
        boolean ifHasHttp = false;
        int errCode = 109;
        String orgHttpSite = CommonDefine.HTTPSITE;
        String url = "";
        // A null seriesTag is replaced by a local object, so parsing still runs but its results
        // never reach the caller.
        if (seriesTag == null)
        {
            seriesTag = new MovieSeriesTAG();
        }
        if ((_url.indexOf("http://")) == 0)
        {
            url = _url;
            ifHasHttp = true;
        }
        else
        {
            url = CommonDefine.HTTPSITE + _url;
        }
        // Trace: pass 0 tries the primary URL twice (2500 ms, then 3500 ms). On success getOK
        // stays true and the loop breaks at the top of pass 1, before any switch. If both attempts
        // fail, pass 1 moves a relative path to httpsite2 and tries twice more.
        while (loopTimes < 2)
        {
            if (getOK)
                break;
            if (loopTimes == 1 && !ifHasHttp)
            {
                url = httpsite2 + _url; // 第二次尝试时切换到备用服务器
                // When the secondary connection succeeds, HTTPSITE is left pointing at httpsite2
                // after the method returns, so later relative requests in downFile also go there.
                CommonDefine.HTTPSITE = httpsite2;
                Log.i("DownFileHelper", "Switch to api2 Server");
            }
            getOK = true;
            try
            {
                myURL = new URL(url);
                conn = myURL.openConnection();
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                conn.setDoInput(true);
                conn.connect();
            } catch (Exception e) // 网站故障 //retry
            {
                e.printStackTrace();
                getOK = true;
                try
                {
                    myURL = new URL(url);
                    conn = myURL.openConnection();
                    conn.setConnectTimeout(3500);
                    conn.setReadTimeout(3500);
                    conn.setDoInput(true);
                    conn.connect();
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                    getOK = false;
                    if (loopTimes == 1)
                    {
                        // The net effect of these two assignments is to restore the host saved on
                        // entry before returning 109.
                        CommonDefine.HTTPSITE = "";
                        CommonDefine.HTTPSITE = orgHttpSite;
                        Log.i("DownFileHelper", "Switch to api Server");
                        return 109;
                    }

                }
            }
            loopTimes++;
        }
        // Phase two reuses loopTimes and getOK, so both are reset before it starts.
        loopTimes = 0;
        getOK = false;
        // The first branch runs while no stream is held and fewer than two passes are done; once
        // getOK is true, the else branch parses and always breaks. A failure on pass 1 also
        // breaks, with 109, so parsing is reached only when a stream was obtained.
        while (true)
        {
            if (loopTimes < 2 && !getOK)
            {
                try
                {
                    // Closes any stream left over from an earlier pass before opening a new one;
                    // on the first pass is is still null.
                    if (is != null)
                    {
                        is.close();
                    }
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                try
                {
                    // The first try reads from the connection made in phase one; only when that
                    // fails is a new connection opened below.
                    getOK = true;
                    is = conn.getInputStream();
                } catch (Exception e)
                {
                    e.printStackTrace();

                    try
                    {
                        if (is != null)
                        {
                            try {
                                is.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        // On the second pass a relative path is moved to the secondary host before
                        // reconnecting, even if phase one succeeded on the primary.
                        if (loopTimes == 1 && !ifHasHttp)
                        {
                            url = "";
                            url = httpsite2 + _url;
                            CommonDefine.HTTPSITE = httpsite2;
                        }

                        getOK = true;
                        myURL = new URL(url);
                        conn = myURL.openConnection();
                        conn.setConnectTimeout(3500);
                        conn.setReadTimeout(3500);
                        conn.setDoInput(true);
                        conn.connect();
                        is = conn.getInputStream();

                    } catch (Exception e1)
                    {
                        e1.printStackTrace();
                        getOK = false;
                        if (loopTimes == 1)
                        {
                            // Restores the host saved on entry so that a total failure does not
                            // leave HTTPSITE on the secondary server.
                            CommonDefine.HTTPSITE = orgHttpSite;
                            Log.i("DownFileHelper", "Switch to api Server");
                            errCode = 109;
                            break;
                        }
                    }
                }
                loopTimes++;
            }
            else
            {
                // Decrypts and parses exactly as the other methods do; errCode is reset first, so
                // a parser exception returns 0 rather than 109.
                InputStream  outis = JiaMi.jiemi(is, 10240);
                 errCode = 0;
                 try
                 {
                     errCode = ReadXML.readSearchResult(outis, seriesTag);
                 }catch (ApiException e){
                     e.printStackTrace();
                 }
                 catch (IOException e)
                 {
                        e.printStackTrace();
                 }
                 if (is != null)
                 {
                     try
                     {
                         is.close();
                     } catch (Exception e)
                     {
                         e.printStackTrace();
                     }
                 }
                 if (outis != null)
                 {
                     try
                     {
                         outis.close();
                     } catch (Exception e)
                     {
                         e.printStackTrace();
                     }
                 }
                 break;
            }
        }
        return errCode;
    }
}
