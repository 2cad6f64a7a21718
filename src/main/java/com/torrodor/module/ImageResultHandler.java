package com.torrodor.module;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * 從伺服器接收圖片(元件之間)。 
 * @see C_imageProcessor
 */
final class ImageResultHandler implements Handler.Callback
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
     * 初始化內部變數
     * @param url 圖片的網址
     * @param callback 執行的回調操作
     */
    ImageResultHandler(C_imageProcessor.DownLoadComplete callback, String url) 
    {
        this.callback = callback;
        this.url = url;
    }
    /**
     * 處理伺服器回應的圖片。如果成功,觸發 callback.loadedImage。如果失敗,觸發 callback.loadFail。
     * @param msg 回應。msg.obj 是圖片。
     * @return 總是 false
     */
    @Override
    public final boolean handleMessage(Message msg)
    {
        // A what of 0 means obj holds the Bitmap, as sent by the load tasks through a new Message.
        // A what of 1 means failure.
        if (msg.what == 0 && callback != null) 
        {
            Bitmap bitmap = (Bitmap) msg.obj;
            callback.loadedImage(url, bitmap);
        }
        else if (msg.what == 1 && callback != null) 
        {
            callback.loadFail(url);
        }
        // Returning false lets the Handler's own handleMessage run too. Other what values, or a
        // null callback, are ignored.
        return false;
    }
}
