/*
 * Uploads one crash zip archive and its config entries as a multipart/form-data request, then
 * cleans up after the server answers. call checks network state and the Wi-Fi-only setting before
 * handing the request to NetProxy. onInterruptHandle writes the body to the stream it is given:
 * every config entry as a text field first, then the zip as a binary part that also carries the
 * closing boundary. onResponseHandle deletes the zip and its ".cfg" companion on HTTP 200, marks
 * the upload status through ZipProxy and reports the status to any registered callback. The zip
 * path and config JSON come in through the setters and are read by both body writing and response
 * handling.
 */
package com.netease.androidcrashhandler.net;

import android.text.TextUtils;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.wifi4g.WifiCore;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetZipRequest extends NetRequest {
    private static final String CHARSET = "utf-8";
    /**
     * PREFIX is the two dashes that start every part delimiter; it appears twice around the
     * boundary in the final delimiter. LINE_END is the CRLF that multipart framing requires
     * between headers, blank lines and values.
     */
    private String PREFIX = "--", LINE_END = "\r\n";
    private String CONTENT_TYPE = "multipart/form-data";
    private String mZipFileName = null;
    private JSONObject mCfgFileContent = null;

    /**
     * The boundary declared in this header must match the string written after PREFIX in
     * handleParams and handleFiles, or the server cannot split the parts.
     */
    public NetZipRequest() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type",
                CONTENT_TYPE + "; boundary=--------------------------THISISFORMBOUNDARY");
        setmHeaderMap(headerMap);
    }

    @Override
    public Integer call() throws Exception {
        LogUtils.i("trace", "NetZipRequest [call]");
        if (WifiCore.getInstance().isConnectNet()
                && (!ConfigCore.getInstance().ismWifiOnly() || !WifiCore.getInstance()
                .isConnectedMobile())) {
            NetProxy.getInstance().sendRequest(this);
        } else {
            LogUtils.i("trace", "NetZipRequest [call] 无需发起请求");
        }
        return 1;
    }

    @Override
    public void onInterruptHandle(String url, Object os) {
        LogUtils.i("trace", "NetZipRequest [onInterruptHandle]");
        DataOutputStream ds = new DataOutputStream((OutputStream) os);
        /** 上传数据 */
        handleParams(ds);
        /** 上传文件 */
        handleFiles(ds);
    }

    @Override
    public void onResponseHandle(NetResponse response) {
        LogUtils.i("trace", "NetZipRequest [onResponseHandle] mZipFileName = "+mZipFileName);
        // A null response returns before the upload status changes and before the callback runs,
        // so the zip stays in place and keeps its current status.
        if (null == response) {
            LogUtils.i("trace", "NetZipRequest [onResponseHandle] mZipFileName = "+mZipFileName+", 上传失败");
            return;
        }
        int status = response.getmStatusCode();
        LogUtils.i("trace", "NetZipRequest [onResponseHandle] mZipFileName = "+mZipFileName+", 上传成功 code="+status);
        // 上传成功删除本地文件
        if (200 == status) {// 成功删除zip和cfg文件
            File tmpFile = new File(mZipFileName);
            if (tmpFile.exists()) {
                LogUtils.i("trace", "NetZipRequest [onResponseHandle] 已上传成功，本地删除zip包="
                        + mZipFileName);
                tmpFile.delete();
            }
            String cfgFileName = mZipFileName + ".cfg";
            File cfgFile = new File(cfgFileName);
            if (cfgFile.exists()) {
                LogUtils.i("trace", "ZipCore [getCfgFileContent] delete cfg file");
                cfgFile.delete();
            }
        }
        LogUtils.i("trace", "NetZipRequest [onResponseHandle] 修改zip包上传状态");
        /** 修改上传状态 */
        ZipProxy.getInstance().changeZipUploadStatus(mZipFileName);
        NetCallbackImpl netCallbackImpl = getmNetCallbackImpl();
        if (netCallbackImpl != null) {
            netCallbackImpl.onNetCallback(status, mZipFileName);
        }
        /** 读取响应结果 */
        if (200 == status) {
            // The response body is read only so that it can be logged. Its content does not affect
            // the upload status or the callback.
            InputStream inputStream = response.getmInputStream();
            if (null != inputStream) {
                InputStreamReader in;
                try {
                    in = new InputStreamReader(inputStream, CHARSET);

                    BufferedReader bufferedReader = new BufferedReader(in);
                    StringBuilder strBuilder = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        strBuilder.append(line);
                    }
                    LogUtils.i("trace", "NetZipRequest [onResponseHandle] 请求内容="
                            + strBuilder.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                LogUtils.i("trace",
                        "NetZipRequest [onResponseHandle] response InputStream is null");
            }
        }
    }

    /**
     * Returns true only when the whole fields block has been written and flushed. A null or empty
     * config writes nothing and returns false.
     */
    private boolean handleParams(DataOutputStream ds) {
        boolean handleSucc = false;
        if (null != mCfgFileContent && mCfgFileContent.length() > 0) {
            StringBuilder paramsSB = new StringBuilder();
            //更新zip文件的md5信息
            setZipFileMd5ToParams();
            // 系统参数
            if (!mCfgFileContent.has("transid")) {
                try {
                    mCfgFileContent.put("transid", NTCrashHunterKit.sharedKit()
                            .getmCurrentParamsInfo().getmParamsJson().optString("transid"));
                } catch (Exception e1) {
                    LogUtils.i("trace", "NetZipRequest [handleParams] Exception=" + e1.toString());
                    e1.printStackTrace();
                }
            }
            try {
                if (null != mCfgFileContent && mCfgFileContent.length() > 0) {
                    Iterator<String> keys = mCfgFileContent.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = mCfgFileContent.getString(key);
                        // crash_time is stored as an absolute millisecond timestamp but is sent as
                        // the time elapsed since the crash. For example, a stored 1000 with a
                        // current time of 5000 sends "4000". The JSON keeps the original value. A
                        // non-numeric value throws, the catch below runs, and no field at all is
                        // written, because the write comes after the loop.
                        if ("crash_time".equals(key)) {
                            long crashTime = Long.parseLong(value);
                            long currTime = System.currentTimeMillis();
                            long time = currTime - crashTime;
                            value = time + "";
                            LogUtils.i("trace", "NetZipRequest [handleParams] crashTime="
                                    + crashTime + ", time=" + time);
                        }
                        paramsSB.append(PREFIX);
                        paramsSB.append("--------------------------THISISFORMBOUNDARY");
                        paramsSB.append(LINE_END);
                        paramsSB.append("Content-Disposition: form-data; name=\"");
                        paramsSB.append(key);
                        paramsSB.append("\"");
                        paramsSB.append(LINE_END);
                        paramsSB.append(LINE_END);
                        paramsSB.append(value);
                        paramsSB.append(LINE_END);
                        LogUtils.i("trace", key + " = " + value);
                    }
                }
                LogUtils.i("trace", "paramsSB=" + paramsSB.toString());
                // All fields are built in memory and then written in one call, so an error partway
                // through the loop leaves nothing on the stream.
                ds.write(paramsSB.toString().getBytes(CHARSET));
                ds.flush();
                handleSucc = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.i("trace", "NetZipRequest [handleParams] param error");
        }
        return handleSucc;
    }

    /**
     * Writes the single file part named "zipfile", followed by the terminating boundary. If the
     * name is empty or the file is missing, nothing is written, and that includes the terminator.
     */
    private boolean handleFiles(DataOutputStream ds) {
        LogUtils.i("trace", "NetZipRequest [handleFiles]");
        boolean handleSucc = false;
        if (!TextUtils.isEmpty(mZipFileName)) {
            LogUtils.i("trace", "NetZipRequest [handleFiles] mZipFileName=" + mZipFileName);
            File file = new File(mZipFileName);
            if (file.exists()) {
                StringBuilder fileSB = new StringBuilder();
                fileSB.append(PREFIX);
                fileSB.append("--------------------------THISISFORMBOUNDARY");
                fileSB.append(LINE_END);
                // The filename sent is mZipFileName exactly as set, which may be a full path
                // rather than a bare file name.
                fileSB.append("Content-Disposition: form-data; name=\"zipfile\"; filename=\""
                        + mZipFileName + "\"" + LINE_END);
                fileSB.append("Content-Type:application/octet-stream" + LINE_END);
                fileSB.append(LINE_END);
                LogUtils.i("trace", "NetZipRequest [handleFiles] filesSB="
                        + fileSB.toString());
                try {
                    ds.write(fileSB.toString().getBytes(CHARSET));
                    // The file is copied in chunks of up to 1024 bytes. Only the len bytes that
                    // each read returns are written, so a short last chunk is not padded.
                    try (InputStream is = new FileInputStream(file)) {
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = is.read(bytes)) != -1) {
                            ds.write(bytes, 0, len);
                        }
                    }
                    // A CRLF must end the file data before the delimiter. The delimiter "--" +
                    // boundary + "--" then marks the end of the whole body.
                    ds.writeBytes(LINE_END);

                    byte[] end_data = (PREFIX + "--------------------------THISISFORMBOUNDARY" + PREFIX
                            + LINE_END).getBytes();
                    ds.write(end_data);
                    ds.flush();
                    handleSucc = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return handleSucc;
    }

    /**
     * Leaves the config unchanged when the zip name is empty, the config is empty, the file is
     * missing, or no MD5 can be computed. An existing zip_md5 is overwritten.
     */
    private void setZipFileMd5ToParams() {
        LogUtils.i("trace", "NetZipRequest [setZipFileMd5ToParams] start");
        if (TextUtils.isEmpty(mZipFileName)) {
            LogUtils.i("trace", "NetZipRequest [setZipFileMd5ToParams] mZipFileName error");
            return;
        }
        if (null == mCfgFileContent || mCfgFileContent.length() <= 0) {
            LogUtils.i("trace",
                    "NetZipRequest [setZipFileMd5ToParams] mCfgFileContent error");
            return;
        }
        File file = new File(mZipFileName);
        String zipFileMd5 = null;
        if (file.exists()) {
            zipFileMd5 = CUtil.getFileMD5(file);
        }
        LogUtils.i("trace", "NetZipRequest [setZipFileMd5ToParams] zipFileMd5 = "
                + zipFileMd5);
        if (TextUtils.isEmpty(zipFileMd5)) {
            return;
        }
        try {
            mCfgFileContent.put("zip_md5", zipFileMd5);
        } catch (JSONException e) {
            LogUtils.i("trace", "NetZipRequest [setZipFileMd5ToParams] JSONException = "
                    + e.toString());
            e.printStackTrace();
        }
    }
    
    public JSONObject getCfgFileContent() {
        return mCfgFileContent;
    }

    /**
     * The caller must set this and the zip name before the request is sent, because both are read
     * while the body is written and again when the response is handled.
     */
    public void setCfgFileContent(JSONObject cfgFileContent) {
        mCfgFileContent = cfgFileContent;
    }

    public String getmZipFileName() {
        return mZipFileName;
    }

    public void setmZipFileName(String mZipFileName) {
        this.mZipFileName = mZipFileName;
    }

}
