/*
 * Wraps a ProgressHUD dialog whose style, layout and child views are looked up by resource name,
 * and shows it with an optional title, message and spinner image. It can be used through its own
 * object or through one shared static instance. createInstance makes the shared instance, and the
 * other static methods act only while it exists. dismissInstance closes it and clears it, so the
 * next createInstance builds a new one. After dismiss the view fields are null, so setMessage must
 * not be called on that object again.
 */
package com.torrodor.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.tools.ResUtils;

/**
 * 一个简单的的Progress框架类
 */
@SuppressLint("InflateParams")
public class RotationHUD
{
	private ProgressHUD hud;//真正的progress
	/**
	 * The shared instance for the static methods. It is null until createInstance runs, and null
	 * again after dismissInstance.
	 */
	private static RotationHUD instance;
	private TextView titleView, messageView;
	private ImageView spinnerView;
	private View contentView;

	public RotationHUD(Context context)
	{
		int theme = ResUtils.getLayoutResIDByName(context,
				"custom_progress_hud");
		int resStyleID = ResUtils.getStyleResIDByName(context, "ProgressHUD");
		int titleID = ResUtils.getIdResIDByName(context, "title");
		int messageID = ResUtils.getIdResIDByName(context, "message");
		int spinenrimageID = ResUtils
				.getIdResIDByName(context, "spinnerImageView");
		hud = new ProgressHUD(context, resStyleID);
		hud.setTitle("");
		// The layout is inflated with a null parent and given to the dialog. The child views below
		// are then found through the dialog, which only works after setContentView.
		contentView = LayoutInflater.from(context).inflate(theme, null);
		hud.setContentView(contentView);
		titleView = (TextView) hud.findViewById(titleID);
		messageView = (TextView) hud.findViewById(messageID);
		spinnerView = (ImageView) hud.findViewById(spinenrimageID);
		hud.setCancelable(true);
		// The gravity change goes into the window's attributes object. setAttributes below applies
		// it together with the dim amount.
		hud.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = hud.getWindow().getAttributes();
		// 设置这个值来改变背景透明度
		lp.dimAmount = 0.2f;
		hud.getWindow().setAttributes(lp);
	}

	/**
	 * 获取RotationHUD包含的Dialog属性。可设置Dimissl监听或Cancel监听事件。
	 * 
	 * @return ProgressHUD
	 */
	public ProgressHUD getAlert()
	{
		return hud;
	}

	/**
	 * 設置標題,消息和動畫
	 */
	public void setMessage(Context context, String title, String message,
			int imageID)
	{
		// 取得當前窗口屬性
		DisplayMetrics metrics = new DisplayMetrics();
		// The new DisplayMetrics above is replaced by the resources' own metrics, whose density
		// sizes the no-image box below.
		metrics = context.getResources().getDisplayMetrics();

		// 設置標題
		if (title != null && !(title.length() == 0))
		{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			// A null or empty title hides the view instead of leaving a blank line. The message
			// below follows the same rule.
			titleView.setVisibility(View.GONE);
		}

		// 設置消息文字
		if (message != null && !(message.length() == 0))
		{
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		else
		{
			messageView.setVisibility(View.GONE);
		}

		// The window attributes are applied again on every call, because the window size depends
		// on whether a spinner image is shown.
		WindowManager.LayoutParams lp = hud.getWindow().getAttributes();
		// 判斷是否傳入動畫資源
		if (imageID != -1)
		{
			// Any value other than -1 is used as a drawable resource, and the window wraps around
			// the spinner and text.
			spinnerView.setImageResource(imageID);
			spinnerView.setVisibility(View.VISIBLE);
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.dimAmount = 0.2f;
			hud.getWindow().setAttributes(lp);
		}
		else
		{
			// With no image, the window is a fixed 170 dp square. For example, density 1.5 gives
			// (int)255.0, which is 255 px per side.
			lp.width = (int) (170 * metrics.density);
			lp.height = (int) (170 * metrics.density);
			// 设置这个值来改变背景透明度
			// 数值范围为0~1，越接近1越不透明
			lp.dimAmount = 0.2f;
			hud.getWindow().setAttributes(lp);
			spinnerView.setVisibility(View.GONE);
		}

		// 若對話窗口沒有顯示
		if (!hud.isShowing())
		{
			// show is only called when the dialog is hidden, so repeated setMessage calls update
			// the content in place.
			hud.show();
		}
	}

	/**
	 * 關閉對話窗口
	 */
	public void dismiss()
	{
		if (hud != null)
		{
			hud.dismiss();
			// Clearing the fields makes a second dismiss do nothing. contentView is kept, so
			// setInstanceRotation can still reach it until the instance itself is cleared.
			hud = null;
			titleView = null;
			messageView = null;
			spinnerView = null;
		}
	}

	/**
	 * 创建实体
	 */
	public static RotationHUD createInstance(Context context)
	{
		// An existing instance is always returned, and the new context is ignored until
		// dismissInstance clears it.
		if (instance == null)
		{
			// 第一次直接创建
			instance = new RotationHUD(context);
		}
		return instance;
	}

	/**
	 * 是否已创建实体
	 */
	public static boolean isCreateInstance()
	{
		if (instance != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 获取实体RotationHUD包含的Dialog属性。可设置Dimissl监听或Cancel监听事件。
	 * 
	 * @return null = 尚未创建
	 */
	public static ProgressHUD getInstanceAlert()
	{
		if (instance != null)
		{
			return instance.getAlert();
		}
		else
		{
			return null;
		}
	}

	/**
	 * 设置实体RotationHUD
	 */
	public static void setInstanceMessage(Context context, String title,
			String message, int imageID)
	{
		if (instance != null)
		{
			instance.setMessage(context, title, message, imageID);
		}
	}

	/**
	 * 实体關閉對話窗口
	 */
	public static void dismissInstance()
	{
		if (instance != null)
		{
			instance.dismiss();
			// Dropping the shared instance lets the next createInstance build a fresh dialog with
			// the context passed then.
			instance = null;
		}
	}

	/**
	 * 对实体Progress的内容进行旋转
	 * 
	 * @param rotate
	 *            角度
	 */
	public static void setInstanceRotation(int rotate)
	{
		if (instance != null)
		{
			if (instance.contentView != null)
			{
				// Only the inflated content is rotated. The dialog window's own size and position
				// are left as they are.
				instance.contentView.setRotation(rotate);
			}
		}
	}
}
