/*
 * Builds a centred, non-cancelable, indeterminate progress dialog whose content comes from a
 * layout found by name, carrying a title, a message and a rotation angle. Init stores the context
 * and display metrics in static fields, creates the dialog, sets window gravity and dim, and
 * records the texts and angle through setInitMessage. onCreate, which the platform runs when the
 * dialog is first created, reads those fields to fill the views, size the content and turn it. So
 * setInitMessage must run before the dialog is first shown.
 */
package com.torrodor.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.tools.ResUtils;

public class CustomProgressDialog extends ProgressDialog{
    
    /**
     * Static, so it holds the context from the latest Init call and is shared by every instance;
     * onCreate resolves its resource names against it.
     */
    private static Context context=null;
    /**
     * Also static and written by Init; onCreate sizes the square content from its width.
     */
    private static DisplayMetrics dMetrics=null;
    private int rotation = 0; //旋转角度
    private String title = null; 
    private String message = null; 
 
    public CustomProgressDialog(Context context) {
            super(context);
    }
 
    public CustomProgressDialog(Context context, int theme) {
            super(context, theme);
    }
 
    /**
     * Returns the dialog without showing it; the caller calls show, which leads to onCreate.
     */
    public static ProgressDialog Init(Context ctn, String title, String message, int rotation){
    	dMetrics = new DisplayMetrics();
    	dMetrics = ctn.getResources().getDisplayMetrics();
    	
    	context=ctn;
    	CustomProgressDialog progressDialog=new CustomProgressDialog(context);
    
    	// Gravity is written straight into the window's attribute object, then the same object
    	// gets a dim of 0.2 and is set back so the window applies both.
    	progressDialog.getWindow().getAttributes().gravity=Gravity.CENTER;
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        progressDialog.getWindow().setAttributes(lp);
        
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
		// Only stores the values, because the text views do not exist until onCreate inflates the
		// layout.
		progressDialog.setInitMessage(title,message,rotation);
        return progressDialog;
    }
    
	public void setInitMessage(String title, String message, int rotation) {
		this.title=title;
		this.message=message;
	    this.rotation = rotation;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // IDs are looked up by resource name through ResUtils, using the static context set by
            // Init.
            int mCustomProgressDialogResID = ResUtils.getLayoutResIDByName(context,"custom_progress_dialog");
            int mCustomProgressDialogLinlayResID = ResUtils.getIdResIDByName(context,"customProgressDialog");
            int mTitleResID = ResUtils.getIdResIDByName(context,"title");
            int mMessageResID = ResUtils.getIdResIDByName(context,"message");
            
            setContentView(mCustomProgressDialogResID);
            LinearLayout contentLinLay = (LinearLayout)findViewById(mCustomProgressDialogLinlayResID);
            TextView titleText = (TextView)findViewById(mTitleResID);
            TextView messageText = (TextView)findViewById(mMessageResID);
            titleText.setText(title);
            messageText.setText(message);
            
            // A square of half the screen width: on a screen 1080 pixels wide the content is 540
            // by 540 pixels, centred by gravity.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dMetrics.widthPixels/2,dMetrics.widthPixels/2);
            lp.gravity=Gravity.CENTER;
            contentLinLay.setLayoutParams(lp);
            // Turns the drawn content by the stored angle; the square size set above stays the
            // same.
            contentLinLay.setRotation(rotation);
    }
    
    @Override
    public void show() {
        super.show();
    }
    
    @Override
    public void dismiss() {
            super.dismiss();
    }
}
