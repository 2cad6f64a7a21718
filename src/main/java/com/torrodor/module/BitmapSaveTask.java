/*
 * Runs on a worker thread to fetch an image's bytes from a path through C_imageProcessor, decode
 * them at a sample rate derived from the scale, put the bitmap in the cache under the cache path,
 * write it to private storage, and then report to a Handler. The bytes are read into memory once,
 * so the same data can be measured and then decoded. Success sends a message whose obj is the
 * bitmap and whose what stays at the default 0. An IOException sends an empty message with what 1.
 */
package com.torrodor.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 從InputStream取出圖片,並調整大小(元件之間),再寫入內部儲存體。
 * @see C_imageProcessor
 */
final class BitmapSaveTask implements Runnable
{
    /**
     * InputStream源的路徑
     */
    private final String path;
    /**
     * 圖片調整大小率 (0 = 實際大小)
     */
    private final float scale;
    /**
     * 快取路徑
     */
    private final String cachePath;
    /**
     * 用來寫入內部儲存體
     * @see android.app.Activity
     */
    private final Activity activity;
    /**
     * 儲存模式
     */
    private final int imageType;
    /**
     * 連接伺服器回應處理
     */
    private final Handler handler;
    /**
     * 初始化內部變數
     * @param path InputStream源的路徑
     * @param scale 圖片調整大小率 (0 = 實際大小)
     * @param cachePath 儲存在快取的路徑
     * @param activity 用來寫入內部儲存體
     * @param imageType 儲存模式
     * @param handler 連接伺服器回應處理
     */
    BitmapSaveTask(String path, float scale, String cachePath, Activity activity, int imageType, Handler handler) 
    {
        this.path = path;
        this.scale = scale;
        this.cachePath = cachePath;
        this.activity = activity;
        this.imageType = imageType;
        this.handler = handler;
    }

    /**
     * 取出圖片
     * @catch IOException 連線伺服器異常/取出InputStream
     */
    @Override
    public final void run()
    {        
        // An IOException thrown anywhere in this block skips the caching, the writing and the
        // success message, and ends the run with only the what-1 message.
        try 
        {    	
            // 取出來源的位元組
            byte[] imageBytes = C_imageProcessor.loadStream(this.path);
            // 轉換StreamReader以讀取元組列
            InputStream imageFile = new ByteArrayInputStream(imageBytes);
            // 取得圖片縮小比例
            int rate = C_imageProcessor.getImagespecifiedSizeNarrowScale(imageFile, this.scale);
            // Measuring the size reads from the stream, so it is rewound before decoding.
            // ByteArrayInputStream.reset returns to its mark, which starts at position 0. If the
            // reset fails, a fresh stream over the same byte array starts from the beginning just
            // the same.
            try 
            {
                // 重置InputStream位置（回復讀取原點）
                imageFile.reset();
            } catch (IOException e) 
            {
                System.out.println(e);
                // 由於無法回覆讀取原點,重讀InputStream
                imageFile = new ByteArrayInputStream(imageBytes);
            }
            // 從InputStream取出圖片
            Bitmap bit_map = C_imageProcessor.getAgileBitmap(imageFile, rate);
            //加到快取
            C_imageProcessor.setBufferBitmap(bit_map, this.cachePath, "_SampleSize", rate);
            //輸出
            C_imageProcessor.writeInsidePrivateImage(this.activity, bit_map, this.imageType, this.cachePath);
            // 創建觸發訊息
            Message message = new Message();
            // 將圖片寫入觸發訊息內容
            message.obj = bit_map;
            // 觸發圖片取出完畢訊息
            this.handler.sendMessage(message);
        } catch (IOException e1) 
        {
            // 連線伺服器異常/取出InputStream
            System.out.println(e1);
            // 觸發連線伺服器異常訊息
            this.handler.sendEmptyMessage(1);
        }
    }
}
