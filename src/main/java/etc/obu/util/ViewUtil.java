/*
 * Helpers for the app's standard screens: filling a two-column key/value table, animating a status
 * icon, and wiring the bottom left and right buttons and their icons. The table and button helpers
 * look up fixed view ids in the given activity, so they only work on layouts that contain those
 * ids. The icon helpers swap the drawable and start or stop one shared rotation, which
 * disableRotate can switch off for later starts.
 */
package etc.obu.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import etc.obu.goetc.R;

import java.util.Iterator;
import java.util.Map;

public class ViewUtil {
	
	public static void drawTableLayout(Activity act, Map<String, String> map) {
		drawTableLayout(act, map, null);
	}
	
	/**
	 * Adds one row per entry in the map's iteration order, key in the first column and value in
	 * the second; rows are counted from 0 in that order, which is what ColorSet.row refers to. Any
	 * exception, such as a missing table view, is printed and the remaining rows are skipped.
	 */
	public static void drawTableLayout(Activity act, Map<String, String> map, ColorSet[] clrArray) {
		try {
			TableLayout tableLayout = (TableLayout) act.findViewById(R.id.frame_info_layout);			
			int row = -1;
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				String value = map.get(key);
				// A null value shows as empty text.
				if (value == null) {
					value = "";
				}
				row ++;
				TableRow tableRow = new TableRow(act);
				tableRow.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT));
				tableRow.setPadding(0, 18, 0, 18);
				
				TextView tvKey = new TextView(act);
				tvKey.setText(key);
				tvKey.setTextSize(15);
				
				TextView tvValue = new TextView(act);
				tvValue.setText(value);
				tvValue.setTextSize(15);
				
				// default color, overridden by any ColorSet matching this row
				if (clrArray != null) {
					// Column 0 targets the key cell and 1 the value cell; other columns are
					// ignored, and a later entry for the same cell wins. For example, ColorSet(2,
					// 1, c) colors the value of the third entry.
					int color = act.getResources().getColor(R.color.recharge_tip_txt);
					tvKey.setTextColor(color);
					tvValue.setTextColor(color);
					for (int i = 0; i < clrArray.length; i++) {
						ColorSet cs = clrArray[i];
						if (row == cs.row) {
							if (cs.column == 0) {
								tvKey.setTextColor(cs.color);
							} else if (cs.column == 1) {
								tvValue.setTextColor(cs.color);
							}
						}
					}
				} else {
					int color = act.getResources().getColor(R.color.recharge_tip_txt);
					tvKey.setTextColor(color);
					tvValue.setTextColor(color);
				}

				tableRow.addView(tvKey);
				tableRow.addView(tvValue);
				
				tableLayout.addView(tableRow, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,  
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Color override for one table cell, read by drawTableLayout.
	 */
	public class ColorSet {
		private int row;
		private int column;
		private int color;
			
		public ColorSet (int _row, int _column, int _color) {
			row = _row;
			column = _column;
			color = _color;
		}
	}

	/**
	 * Created on first use and then reused for every icon.
	 */
	private static RotateAnimation mRotate;
	/**
	 * When false, IconDoing still changes the image but starts no rotation; stopping is
	 * unaffected.
	 */
	private static boolean mRotateEnable = true;
	
	// endless rotation around the view's center
	private static RotateAnimation IconRotate() {
		// One full turn per 1000 ms at constant speed; returns null if building fails, and
		// rotateStart then skips the animation.
		RotateAnimation rot = null;
		try {
			rot = new RotateAnimation(
				 0f,   
				 360f,  
				 			 Animation.RELATIVE_TO_SELF,
				 0.5f,
				 			 Animation.RELATIVE_TO_SELF,
				 0.5f
			 );
			
			rot.setInterpolator(new LinearInterpolator());
			rot.setFillAfter(true);
			rot.setRepeatCount(Animation.INFINITE);
			rot.setDuration(1000);
		} catch (Exception e) {
			e.printStackTrace();
			rot = null;
		}
		return rot;
	}
	
	public static void enableRotate() {
		mRotateEnable = true;
	}
	
	public static void disableRotate() {
		mRotateEnable = false;
	}
	
	private static void rotateStart(ImageView icon) {
		if (mRotateEnable) {
			if (mRotate == null) {
				mRotate = IconRotate();
			} 
			if (mRotate != null) {
				// Clearing first drops whatever animation the icon had before the shared one is
				// attached and restarted.
				icon.clearAnimation();
				icon.setAnimation(mRotate);
				mRotate.startNow();
			}
		}
		
	}
	
	/**
	 * Does nothing if no rotation was ever created.
	 */
	private static void rotateCancel(ImageView icon) {
		if (mRotate != null) {
			icon.clearAnimation();
			mRotate.cancel();
		}
	}
	
	public static void IconGray(ImageView icon) {
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_gray);
			rotateCancel(icon);
		}
	}
	
	public static void IconDoing(ImageView icon) {
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_green);
			rotateStart(icon);
		}
	}
	
	public static void IconOk(ImageView icon) {
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_ok);
			rotateCancel(icon);
		}
	}	
	
	public static void IconFail(ImageView icon) {
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_fail);
			rotateCancel(icon);
		}
	}		
	
	/**
	 * The activity is cast to View.OnClickListener, so it must implement that interface or the
	 * cast throws ClassCastException.
	 */
	public static Button setOnClickButtonLeft(Activity act) {
		 Button btn_bottom_left = (Button) act.findViewById(R.id.btn_bottom_left);
		 btn_bottom_left.setOnClickListener((View.OnClickListener) act);
		 return btn_bottom_left;
	}
	
	public static Button setOnClickButtonRight(Activity act) {
		 Button btn_bottom_right = (Button) act.findViewById(R.id.btn_bottom_right);
		 btn_bottom_right.setOnClickListener((View.OnClickListener) act);
		 return btn_bottom_right;
	}
	
	/**
	 * These four helpers change the button's enabled state and set the drawable resource id image
	 * on the matching icon view.
	 */
	public static void enableButtonLeft(Activity act, int image) {
		Button btn = (Button) act.findViewById(R.id.btn_bottom_left);
		btn.setEnabled(true);
		ViewUtil.setImageLeft(act, image);
	}
	
	public static void disableButtonLeft(Activity act, int image) {
		Button btn = (Button) act.findViewById(R.id.btn_bottom_left);
		btn.setEnabled(false);
		ViewUtil.setImageLeft(act, image);
	}
	
	public static void enableButtonRight(Activity act, int image) {
		Button btn = (Button) act.findViewById(R.id.btn_bottom_right);
		btn.setEnabled(true);
		ViewUtil.setImageRight(act, image);
	}
	
	public static void disableButtonRight(Activity act, int image) {
		Button btn = (Button) act.findViewById(R.id.btn_bottom_right);
		btn.setEnabled(false);
		ViewUtil.setImageRight(act, image);
	}	
	
	private static void setImageLeft(Activity act, int image) {
		ImageView icon = (ImageView)act.findViewById(R.id.icon_bottom_left);
		icon.setImageResource(image);
	}

	private static void setImageRight(Activity act, int image) {
		ImageView icon = (ImageView)act.findViewById(R.id.icon_bottom_right);
		icon.setImageResource(image);
	}	
}
