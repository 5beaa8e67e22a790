/*
 * Uploads one local file to a server in sections on a background thread, resuming from the byte
 * offset the server reports, and reports progress, completion and errors to a Handler as Messages.
 * startUpload sets the state to uploading and starts the worker, which builds a FileFolder for the
 * file, asks the server how much it already has through getContInfoLenght and doPost, and then
 * calls doPostFile once per section until the server has the whole file or the state leaves
 * uploading. The volatile state field is shared by the worker, the progress-estimating thread and
 * callers of pause. setPicture_quality, called before startUpload, can switch the upload to a
 * generated thumbnail.
 */
package com.calvibex.service.upload;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvibex.activity.R;
import com.calvibex.activity.exception.JiekException;
import com.calvibex.constant.IConfig;
import com.calvibex.model.FileFolder;
import com.calvibex.model.UserInfo;
import com.calvibex.util.HttpUtils;
import com.calvibex.util.ImageUtil;
import com.calvibex.util.Logs;
import com.obtalor.device.DeviceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class Uploader extends Logs {

    // 一次作最大上传文件量。
    int sectionLen = IConfig.UPLOAD_SECTIONLEN;

    /**
     * 上传路径
     */
    private String remotePath = "";

    /**
     * 本地文件
     */
    private String localfile;

    /**
     * 原图文件
     */
    private String bak_localfile;

    /**
     * 上传状态（60 等待，51 上传中，52 完成，61 暂停）
     */
    private volatile int state = 60;

    /**
     * 通知处理
     */
    private Handler handler;

    /**
     * 通知UI
     */
    private Notification notification = null;

    /**
     * 图片画质
     */
    private int picture_quality = 0;

    protected FileFolder fileFolder = null;

    /**
     * 全局变量：以上传容量 ，即续传
     */
    private int upfilelen = 0;

    /**
     * 当次上传量
     */
    private int thisUploadLen = 0;

    /**
     * True only while doPostFile waits for the server's response to a section; the
     * progress-estimating thread keeps reporting only while it is true.
     */
    private volatile boolean blockUploading = false;

    /**
     * Used by getString to resolve the API address string resources when each request is built.
     */
    private Context context;

    /**
     * bak_localfile starts equal to localfile, so thumbnail generation keeps reading the original
     * image even after setPicture_quality points localfile at the thumbnail.
     */
    public Uploader(String remotePath, String localfile, Context context,
                    Handler handler, Notification notification) {
        this.remotePath = remotePath;
        this.localfile = localfile;
        this.bak_localfile = this.localfile;
        this.handler = handler;
        this.notification = notification;
        this.context = context;
    }

    /**
     * 是否正在上传
     *
     * @return
     */
    public boolean isUploading() {
        return state == 51;
    }

    /**
     * 当次进度
     *
     * @param addProcess
     */
    private void sendHandlerProgress(int addProcess) {
        // arg1 is the resume offset in the upfilelen field plus an estimated addition, so the UI
        // sees a running total rather than the size of one section; it reads fileFolder, so it
        // must only run after the worker has built it.
        Message message = Message.obtain();
        message.what = IConfig.H_UPLOADING;
        message.obj = this.notification;
        message.arg1 = upfilelen + addProcess;
        d(" <><> uploading progress remotePath: " + remotePath + " ; path:" + localfile + " : 已上传量：" + (upfilelen + addProcess) + "");
        Bundle bundle = new Bundle();
        bundle.putString("remote", fileFolder.getRemotefullpath());
        bundle.putString("filename", fileFolder.getName());
        bundle.putString("filesize", String.valueOf(fileFolder.getSize()));
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void handlerNetworkError(String msg) {
        // Builds its Bundle from localfile and remotePath rather than fileFolder, so it also works
        // before the worker has created fileFolder, as for a missing file or a failed thumbnail.
        Message message = Message.obtain();
        message.what = IConfig.H_UPLOAD_EXCEPTION;
        message.obj = this.notification;
        Bundle bundle = new Bundle();
        bundle.putString("MSG", msg);
        bundle.putString("remote", remotePath);
        File file = new File(localfile);
        bundle.putString("filename", file.getName());
        bundle.putString("filesize", String.valueOf(file.length()));
        message.setData(bundle);
        e(" ==> exception: " + msg + "/t/t>> remotePath: " + remotePath + " ; path:" + localfile + "");
        handler.sendMessage(message);
    }

    private String doPost(String httpurl, Map<String, String> params) throws JiekException {
        if (httpurl == null) throw new JiekException("url is null");
        HttpURLConnection httpcon;
        try {
            if (httpurl.startsWith("https://")) {
                httpcon = (HttpsURLConnection) new URL(httpurl)
                        .openConnection();
            } else if (httpurl.startsWith("http://")) {
                httpcon = (HttpURLConnection) new URL(httpurl).openConnection();
            } else {
                throw new JiekException("");
            }
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);
            httpcon.setRequestProperty("Charset", "UTF-8");
            httpcon.setRequestMethod("POST");
            httpcon.setInstanceFollowRedirects(true);
            httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
            httpcon.setConnectTimeout(6000);
            httpcon.setReadTimeout(6000);
            httpcon.setRequestProperty("Cookie", UserInfo.cookie);
            // Without params nothing is written to the body and the request goes out with no
            // Content-Type header.
            if (params != null) {
                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                DataOutputStream out = new DataOutputStream(httpcon.getOutputStream());
                StringBuilder sb = new StringBuilder();
                boolean flag = false;
                // The flag is false only for the first entry, which turns it on, so "&" is placed
                // before every later entry; the map {a=1, b=2} becomes "a=1&b=2", in the HashMap's
                // iteration order, with values written as given.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (!flag) {
                        if (flag) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else {
                        sb.append("&");
                    }
                    sb.append(entry.getKey() + "=" + entry.getValue());
                }
                out.writeBytes(sb.toString());
                out.flush();
                out.close();
            }
            int status = httpcon.getResponseCode();
            // Any status other than 200 becomes a JiekException carrying the status, so callers
            // never parse an error body as a result.
            if (status != HttpURLConnection.HTTP_OK) {
                String backString = httpcon.getContent().toString();
                throw new JiekException(status, " status: " + status + " --> " + backString);
            }
            String regex = "\n";
            InputStream is = httpcon.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Each line is rejoined with a trailing newline, so a non-empty body always ends in
            // "\n", which getContInfoLenght relies on to cut out the first line.
            while ((line = br.readLine()) != null) {
                sb.append(line + regex);
            }
            br.close();
            return sb.toString();
        } catch (ClientProtocolException e) {
            throw new JiekException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new JiekException(e.getMessage());
        } catch (IOException e) {
            // I/O failures are rethrown with the code -3, while the other caught exceptions carry
            // only their message.
            throw new JiekException(-3, e.getMessage());
        }
    }

    private String getU8Path(String path) {
        try {
            // URL-encodes the whole path and then restores the slashes, so "/my docs/a.jpg"
            // becomes "/my+docs/a.jpg" and its folder structure stays readable.
            path = URLEncoder.encode(path, "UTF-8").replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 获取服务器上该文件已上传的长度
     *
     * @param fileFolder
     * @return
     */
    protected int getContInfoLenght(FileFolder fileFolder) throws JiekException, Exception {
        // Posts the user name, encoded remote path, encoded file name and MD5, and expects the
        // first line of the response to be the number of bytes the server already holds for that
        // file.
        StringBuilder uriBuilder = new StringBuilder(getString(R.string.api_domain)).append(getString(R.string.api_getcontinfo));
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("username", UserInfo.username);
            params.put("path", getU8Path(remotePath));
            params.put("uploadedFile", fileFolder.getUrlEncoderName());
            params.put("md5", fileFolder.getFileMD5());
            String value = "";
            value = doPost(uriBuilder.toString(), params);
            try {
                String regex = "\n";
                int endIndex = value.indexOf(regex, 0);
                // Keeps only the text before the first newline, so a body of "4096\n" parses as
                // 4096; an empty body fails to parse and is rethrown as a JiekException.
                if (endIndex != -1 && endIndex > 0) {
                    value = value.substring(0, endIndex);
                }
                upfilelen = Integer.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();
                throw new JiekException(e.getMessage());
            }
        } catch (JiekException e) {
            e.printStackTrace();
            throw e;
        }
        return upfilelen;
    }

    class UploaderTheard extends Thread {

        @Override
        public void run() {
            int append = 0;
            File f = new File(localfile);
            // A missing path or a directory is reported and the worker ends before any network
            // request.
            if (!f.exists() || f.isDirectory()) {
                handlerNetworkError("文件不存在，无法上传：" + localfile);
                return;
            }
            fileFolder = new FileFolder(0,
                    f.lastModified(),
                    f.isDirectory(),
                    f.getName(),
                    f.length(),
                    0,
                    f.getParent());
            fileFolder.setRemotefullpath(remotePath);
            try {
                // On either failure pause sets the state to 61, so the section loop below does not
                // run and only the error message is sent.
                upfilelen = getContInfoLenght(fileFolder);
            } catch (JiekException e2) {
                e2.printStackTrace();
                pause();
                handlerNetworkError("文件或网络异常，上传失败：" + fileFolder.getName());
            } catch (Exception e2) {
                e2.printStackTrace();
                pause();
                handlerNetworkError("文件进行MD5分析异常：" + fileFolder.getName());
            }
            // Each pass sends one section starting at upfilelen; with a 2,500,000-byte file and a
            // section length of 1,048,576, sections start at 0, 1,048,576 and 2,097,152, and the
            // last one reaches the file size, sets the state to 52 and ends the loop through the
            // break below.
            while (isUploading() && upfilelen <= fileFolder.getSize()) {
                // append tells the server to add to existing data once any bytes are already
                // stored, and stays 1 for every later section.
                if (upfilelen > 0) {
                    append = 1;
                }
                try {
                    w(new StringBuilder().append(new Date().getTime()).append(" ==> 开始分段上传：append:").append(append).append("  ;upfilelen: ").append(upfilelen).append("  ;tostring:").append(fileFolder).toString());
                    doPostFile(fileFolder, fileFolder.getStoreFile(), upfilelen, append, sectionLen);
                } catch (Exception e) {
                    // Any error from a section pauses the upload, so the check below leaves the
                    // loop instead of moving to the next offset.
                    pause();
                    handlerNetworkError("文件上传过程中出错异常：" + fileFolder.getName() + "  exception: " + e.getMessage());
                }
                if (!isUploading()) {
                    break;
                }
                // The offset advances by the section length, so the next section starts where this
                // one is expected to have ended.
                upfilelen += sectionLen;
            }

            // 非原图画质时上传的是生成的缩略图，上传后删除
            if (getPicture_quality() != 0) {
                e("删除缩略图： " + fileFolder.getName());
                try {
                    // Runs however the loop ended, including after a pause or an error, so a later
                    // restart needs the thumbnail file again.
                    fileFolder.getStoreFile().delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Any state other than 51, including paused, starts a new worker, which asks the server for
     * the resume offset again before sending anything.
     */
    public void startUpload() {
        if (!isUploading()) {
            state = 51;
            new UploaderTheard().start();
        }
    }

    /**
     * Sends one multipart POST holding the form fields and up to one section of file bytes
     * starting at upfilelen; the parameters shadow the fields of the same names, while the
     * progress thread and the log lines read the fields.
     */
    protected void doPostFile(FileFolder fileFolder, File uploadFile, int upfilelen, int append, int sectionLen) throws Exception {
        String end = "\r\n";
        String Hyphens = "--";
        // The boundary is built from the current time in milliseconds, so every section request
        // gets its own boundary.
        String boundary = "---------------------------" + new Date().getTime();
        HttpURLConnection httpcon = null;
        FileInputStream fStream = null;
        try {
            String httpurl = new StringBuilder(getString(R.string.api_domain)).append(getString(R.string.api_upload)).toString();
            if (httpurl.startsWith("https://")) {
                httpcon = (HttpsURLConnection) (new URL(httpurl)).openConnection();
            } else if (httpurl.startsWith("http://")) {
                httpcon = (HttpURLConnection) (new URL(httpurl)).openConnection();
            } else {
                throw new Exception("");
            }

            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setConnectTimeout(6000);
            httpcon.setReadTimeout(90000);// 超时时间加大

            httpcon.setRequestMethod("POST");

            httpcon.setRequestProperty("Connection", "Keep-Alive");
            httpcon.setRequestProperty("Charset", "UTF-8");
            httpcon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpcon.setRequestProperty("User-Agent", DeviceManager.getClientParameter());
            httpcon.setRequestProperty("Cookie", UserInfo.cookie);

            OutputStream os = httpcon.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeBytes(Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"username\"" + end + end);
            dos.writeBytes(UserInfo.username + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"password\"" + end + end);
            dos.writeBytes(UserInfo.getPasswd() + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"linkid\"" + end + end);
            // linkid is always sent as -1.
            dos.writeBytes(-1 + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"append\"" + end + end);
            dos.writeBytes(append + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"filelen\"" + end + end);
            dos.writeBytes(String.valueOf(fileFolder.getSize()) + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"datalen\"" + end + end);
            // datalen is the number of bytes still missing from the file, not the size of this
            // section; for a 2,500,000-byte file resumed at 2,097,152 it is 402,848.
            dos.writeBytes((fileFolder.getSize() - upfilelen) + "" + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"path\"" + end + end);
            dos.writeBytes(getU8Path(remotePath) + end + Hyphens + boundary + end);// 这里将路径 默认编码。
            dos.writeBytes("Content-Disposition: form-data; name=\"md5\"" + end + end);
            dos.writeBytes(fileFolder.getFileMD5() + end + Hyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + fileFolder.getUrlEncoderName() + "\"" + end);
            dos.writeBytes("Content-Type: application/octec-stream" + end);
            dos.writeBytes(end);
            dos.flush();
            os.flush();
            fStream = new FileInputStream(uploadFile);
            // Skips the bytes the server already has, so reading starts exactly at the resume
            // offset.
            fStream.skip(upfilelen);
            int _bufferSize = 1024 * 8;
            int _thisUploadLen = 0;
            byte[] buffer = new byte[_bufferSize];
            int length = -1;
            long startTime = new Date().getTime();
            long endTime = new Date().getTime();
            while ((length = fStream.read(buffer)) != -1) {
                dos.write(buffer, 0, length);
                dos.flush();
                os.flush();

                _thisUploadLen += length;
                // A pause is noticed after each buffer; the JiekException thrown here is caught at
                // the end of this method, so the method returns without error and the worker loop
                // stops because the state is no longer 51.
                if (state != 51) {
                    throw new JiekException(" 1 upload state: " + state);
                }
                // The section ends once at least sectionLen bytes are written; when every read
                // fills the 8 KiB buffer and sectionLen is a multiple of it, as with 1,048,576,
                // exactly sectionLen bytes are sent.
                if (_thisUploadLen >= sectionLen) {
                    System.gc();
                    break;
                }

            }
            // Published to the field so the progress thread can bound its estimates by the size of
            // this section.
            thisUploadLen = _thisUploadLen;
            fStream.close();
            // The closing boundary is written only after the file part, so the request body is
            // complete before the response is read.
            dos.writeBytes(end + Hyphens + boundary + Hyphens + end);
            dos.flush();
            blockUploading = true;
            // 等待服务器响应期间，按估算速度定时通知进度
            new Thread() {
                // Estimates progress while the server is still answering: about every second it
                // reports 40,960 more bytes, so for a 1,048,576-byte section it sends 26 updates
                // from 0 to 1,024,000 and then stops, never going past the section size.
                public void run() {
                    int tmpLen = 0;
                    while (blockUploading && isUploading()) {
                        try {
                            sendHandlerProgress(tmpLen);
                            Thread.sleep(990);
                            tmpLen += 1024 * 40;
                            if (tmpLen < thisUploadLen) {
                                i(new StringBuilder().append(new Date().getTime()).append(" ==> ").append(new Date().getTime()).append(" ; ").append(tmpLen).append("  线程通知。").toString());
                            } else {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.getStackTrace();
                        }
                    }
                }
            }.start();
            // Blocks until the server has answered; clearing blockUploading just after it stops
            // the progress thread at its next check.
            int res = httpcon.getResponseCode();
            blockUploading = false;
            i(endTime + "  ==> " + startTime + " >>> "
                    + fileFolder.getName() + " : 分段完成上传量："
                    + (this.upfilelen + thisUploadLen));
            // Completion needs both a 200 response and the resume offset plus the bytes just sent
            // reaching the file size; setting the state to 52 also makes the worker loop stop.
            if (res == HttpURLConnection.HTTP_OK && thisUploadLen + upfilelen >= fileFolder.getSize()) {
                Message message = Message.obtain();
                message.what = IConfig.H_UPLOAD_DONE;
                state = 52;
                message.obj = this.notification;
                // arg1 is an int, so the long file size is narrowed before it is handed to the
                // Handler.
                message.arg1 = Long.valueOf(fileFolder.getSize()).intValue();
                Bundle bundle = new Bundle();
                bundle.putString("remote", fileFolder.getRemotefullpath());
                bundle.putString("filename", fileFolder.getName());
                bundle.putString("filesize", String.valueOf(fileFolder.getSize()));
                bundle.putString("upload done", localfile + " ==> " + remotePath);
                message.setData(bundle);
                w(new StringBuilder().append(endTime).append(" ==> upload done remotePath: ").append(remotePath).append(" ; path:").append(localfile).append(" : 上传完成 ：").append(this.upfilelen + thisUploadLen).append("   >> ").append(fileFolder.getSize()).toString());
                handler.sendMessage(message);
            }
            // A non-200 status is thrown as an IOException, which the JiekException catch below
            // does not handle, so the worker loop receives it, pauses and reports the error.
            if (res != HttpURLConnection.HTTP_OK) {
                throw new IOException(new StringBuilder(" 2 upload status: ").append(res).toString());
            }
            dos.close();
        } catch (JiekException e) {
            e.getStackTrace();
        } finally {
            // Runs on every path, so the file stream is closed and the connection released even
            // when a section is cut short or fails.
            if (fStream != null) fStream.close();
            if (httpcon != null) httpcon.disconnect();
        }
    }

    //	 获取string 内容
    private String getString(int rString) {
        return context.getString(rString);
    }

    public void pause() {
        // Only sets the state; the worker sees it at the next buffer check in doPostFile or at the
        // next loop test.
        state = 61;
    }

    /**
     * Acts only if called before startUpload, since the worker builds its File from localfile when
     * it starts; 0 keeps the original, while 1 and 2 make a medium or low resized copy from
     * bak_localfile.
     */
    public void setPicture_quality(int picture_quality) {
        this.picture_quality = picture_quality;

        File f = new File(localfile);
        switch (getPicture_quality()) {
            case 0:
                break;
            case 1:
                int image_width = IConfig.PICTURE_MEDIUM, image_height = IConfig.PICTURE_MEDIUM;
                try {
                    ImageUtil.saveMyBitmap(bak_localfile, image_width, image_height);
                } catch (IOException e) {
                    e.printStackTrace();
                    handlerNetworkError("中图  >> 图片生成缩略图失败：" + localfile);
                    return;
                }
                // After resizing, localfile points at the "t_"-prefixed file in the same folder,
                // so the photo /sdcard/a.jpg is uploaded from /sdcard/t_a.jpg.
                localfile = f.getParent() + "/t_" + f.getName();
                f = new File(localfile);
                break;
            case 2:
                image_width = IConfig.PICTURE_INFERIOR;
                image_height = IConfig.PICTURE_INFERIOR;
                try {
                    ImageUtil.saveMyBitmap(bak_localfile, image_width, image_height);
                } catch (IOException e) {
                    e.printStackTrace();
                    handlerNetworkError("低图  >> 图片生成缩略图失败：" + localfile);
                    return;
                }
                localfile = f.getParent() + "/t_" + f.getName();
                f = new File(localfile);
                break;
        }

        // Checks the file that will actually be uploaded, either the original or the thumbnail,
        // and reports it through the Handler if it is missing.
        if (!f.exists() || f.isDirectory()) {
            handlerNetworkError("文件不存在，无法上传：" + localfile);
            return;
        }

    }

    public int getPicture_quality() {
        return picture_quality;
    }

    public void setBak_localfile(String bak_localfile) {
        this.bak_localfile = bak_localfile;
    }

    public String getBak_localfile() {
        return bak_localfile;
    }

}
