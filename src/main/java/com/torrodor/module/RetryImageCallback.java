package com.torrodor.module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * 從伺服器接收圖片
 * @see C_imageProcessor
 */
final class RetryImageCallback implements Handler.Callback
{

    /**
     * 執行的回調操作
     */
    private final C_imageProcessor.DownLoadComplete callback;
    /**
     * 圖片的網址
     */
    private final String url;
    /**
     * 錯誤處理
     */
    private final Runnable retryTask;

    /**
     *
     * @param callback 執行的回調操作
     * @param url 圖片的網址
     * @param retryTask 錯誤處理
     */
    RetryImageCallback(C_imageProcessor.DownLoadComplete callback, String url, Runnable retryTask) 
    {
        this.callback = callback;
        this.url = url;
        this.retryTask = retryTask;
    }
    /**
     * 處理伺服器回應的圖片。如果成功,觸發 callback.loadedImage。如果失敗,執行 retryTask。
     * @param msg 伺服器回應(msg.what==0:取出圖片 msg.what==1錯誤 )
     * @return 總是 false
     */
    @Override
    public final boolean handleMessage(Message msg)
    {
        // A what of 1 resubmits retryTask to the shared executor on every failure message. Nothing
        // here counts attempts, and loadFail is never called.
        if (msg.what == 0 && callback != null)
        {
        	//取得連結圖片
            Bitmap bitmap = (Bitmap)msg.obj;
            callback.loadedImage(url, bitmap);
        } 
        else if (msg.what == 1)
        {
        	//錯誤處理
            C_imageProcessor.executor.submit(retryTask);
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }

}
