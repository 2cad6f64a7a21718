/*
 * Loads an image file from the activity's private storage on a worker thread, decodes it at a
 * sample rate derived from the scale, caches it under the file name and reports to a Handler. The
 * file is opened twice, once to measure and once to decode, because measuring consumes the first
 * stream. Success sends a message carrying the bitmap. A missing file, or a bitmap that is still
 * null, sends an empty message with what 1.
 */
package com.torrodor.module;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;

/**
 * 從內部儲存體取出圖片,並調整大小(元件之間)。
 *
 */
final class FileBitmapLoadTask implements Runnable
{
    /**
     * 用來開啟內部儲存體的檔案
     * @see android.app.Activity
     */
    private final Activity activity;
    /**
     * 檔案名字(含副檔名)
     */
    private final String fileName;
    /**
     * 圖片調整大小率 (0 = 實際大小)
     */
    private final float scale;
    /**
     * 結果的處理
     */
    private final Handler handler;
    /**
     * 初始化內部變數
     * @param activity 用來開啟內部儲存體的檔案
     * @see android.app.Activity
     * @param fileName  檔案名字(含副檔名)
     * @param scale  圖片調整大小率 (0 = 實際大小)
     * @param handler 結果的處理
     */
    FileBitmapLoadTask(Activity activity, String fileName, float scale, Handler handler) 
    {
        this.activity = activity;
        this.fileName = fileName;
        this.scale = scale;
        this.handler = handler;
    }

    /**
     * 取出圖片
     */
    @Override
    public final void run()
    {        
        Bitmap bit_map = null;
        try 
        {      	         
            // This stream is consumed by the size check, so the decode below opens the file again
            // instead of rewinding.
            int rate = C_imageProcessor.getImagespecifiedSizeNarrowScale(activity.openFileInput(fileName),this.scale);
            // 從InputStream取出圖片
            bit_map = C_imageProcessor.getAgileBitmap(activity.openFileInput(fileName), rate);
            //加到快取
            C_imageProcessor.setBufferBitmap(bit_map, this.fileName, "_SampleSize", rate);          
        } catch (FileNotFoundException e) 
        {
            // 檔案不存在時 bit_map 保持 null,下面觸發失敗訊息
        }       
        // The check is on the bitmap rather than on the caught exception. A FileNotFoundException
        // and a decode that returns null both reach the failure message.
        if(bit_map != null)
        {
        	// 創建觸發訊息
            Message message = new Message();
            // 將圖片寫入觸發訊息內容
            message.obj = bit_map;
            // 觸發圖片取出完畢訊息
            this.handler.sendMessage(message);
        }
        else
        {
        	// 觸發取出失敗訊息
            this.handler.sendEmptyMessage(1); 
        }             
    }
}
