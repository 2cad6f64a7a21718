/*
 * Manages a rotatable dialog with an optional title, message and image. showDialog removes any
 * layout it added before, inflates a fresh one into the activity's decor view, sizes its content
 * square to a third of the longer screen side, and fills its texts and image. It then replaces any
 * earlier Dialog with a new one styled "ProgressHUD" and set to the same layout resource, and
 * shows it unless the activity is finishing. setOrientation turns the RotateLayout from the latest
 * showDialog and dialogDismiss hides the root view and dismisses the Dialog; rotateLayout and
 * dialog stay null until showDialog has run.
 */
package com.torrodor.module;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.rotate.ui.Rotatable;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.tools.ResUtils;

public class FaceTrackingRotateDialog implements Rotatable{

	private Activity activity;
	private int  layoutResId;
	private DisplayMetrics displayMetrics;

	private View rootView;
	private RotateLayout rotateLayout;
	private Dialog dialog;
	/**
	 * Null until the first showDialog call.
	 */
	private View decorLayout;
	public FaceTrackingRotateDialog(Activity activity,int layoutResId) {
		this.activity = activity;
		this.layoutResId=layoutResId;
		
		displayMetrics=new DisplayMetrics();
		displayMetrics= activity.getResources().getDisplayMetrics();
	}
	
	
	public void showDialog(String titlestr,String messagestr,int imgresId){
		 
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		// Removing the previous copy first keeps at most one of these layouts in the decor view.
		if(decorLayout!=null){
			root.removeView(decorLayout);
		}
		View  dialogLayout = activity.getLayoutInflater().
				inflate(layoutResId, root, false);
		root.addView(dialogLayout);
		decorLayout=dialogLayout;
		
		int dialog_rotate_root_layout_id= ResUtils.getIdResIDByName(activity,"face_rotate_dialog_root_layout");
		int dialog_rotate_layout_id= ResUtils.getIdResIDByName(activity,"face_rotate_dialog_layout");
		int dialog_rotate_content_layout_id= ResUtils.getIdResIDByName(activity,"face_rotate_dialog_layout_content");
		
		
		int dialog_rotate_img_id=ResUtils.getIdResIDByName(activity,"face_rotate_dialog_img");
		int dialog_rotate_title_id= ResUtils.getIdResIDByName(activity,"face_rotate_dialog_title");
	    int dialog_rotate_message_id=ResUtils.getIdResIDByName(activity,"face_rotate_dialog_message");
		
		rootView = dialogLayout.
				findViewById(dialog_rotate_root_layout_id);
		rotateLayout = (RotateLayout) dialogLayout.
				findViewById(dialog_rotate_layout_id);
		TextView titleText =(TextView) dialogLayout.findViewById(dialog_rotate_title_id);
		TextView messageText =(TextView)dialogLayout.findViewById(dialog_rotate_message_id);
		ImageView imgView=(ImageView) dialogLayout.findViewById(dialog_rotate_img_id);
		// Worked example: at 1080 by 1920 pixels the height is larger, so each side is 1920 / 3 =
		// 640 pixels.
		int dialog_length=0;
        if(displayMetrics.widthPixels>displayMetrics.heightPixels){
        	dialog_length=displayMetrics.widthPixels/3;
        }else{
        	dialog_length=displayMetrics.heightPixels/3;
        }
       
        LinearLayout contentLayout=(LinearLayout) dialogLayout.findViewById(dialog_rotate_content_layout_id);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dialog_length,dialog_length);
        contentLayout.setLayoutParams(params);
       
        int mProgressHUDStyleResID      = ResUtils.getStyleResIDByName(activity,"ProgressHUD");
        
		
		// Any earlier Dialog is dismissed before the field is overwritten, so it is not left on
		// screen.
		if(dialog!=null){
			dialog.dismiss();
		}
		dialog =new Dialog(activity, mProgressHUDStyleResID);
		dialog.setTitle("");
		// setContentView is given the layout resource ID, so the Dialog inflates its own copy of
		// the layout.
		dialog.setContentView(layoutResId);
		if(titlestr==null || titlestr.length()==0){
			titleText.setVisibility(View.GONE);
		}else{
			titleText.setText(titlestr);
			titleText.setVisibility(View.VISIBLE);
		}
		
		if(messagestr==null || messagestr.length()==0){
			messageText.setVisibility(View.GONE);
		}else{
			messageText.setText(messagestr);
			messageText.setVisibility(View.VISIBLE);
		}
		
		// -1 means no image, and the image view keeps whatever it already shows.
		if(imgresId!=-1){
			imgView.setImageResource(imgresId);
		}
		
		dialog.setCancelable(false);
		dialog.getWindow().getAttributes().gravity=Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        rootView.setVisibility(View.VISIBLE);
		// Skips show while the activity is finishing; the Dialog is still created and stored in
		// the field.
		if (!activity.isFinishing()){
			dialog.show();
		}
	}
	
	@Override
	public void setOrientation(int degree) {
		if(rotateLayout!=null){
			rotateLayout.setOrientation(degree);
		}
		
	}
	
	public void dialogDismiss(){
		if(dialog!=null){
			rootView.setVisibility(View.GONE);
			dialog.dismiss();
			// Clearing the field makes a second call do nothing.
			dialog=null;
			
		}
	}

}
