/*
 * Geometry helpers for dock face tracking. Camera faces become view rectangles: each face's bounds
 * box is built from its center and size, X is negated when facing is non-zero, and the box is
 * mapped through the caller's Matrix. Aim rectangles are built from the grid spacings and rotation
 * in ScreenParams, and some methods also use the device manufacturer. moveCalculate compares an
 * aim rect with a face rect and returns per-axis step codes. The debug methods draw guide lines,
 * the aim rect and its crosshair; the class has no fields.
 */
package com.torrodor.camera.facetracking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera.Face;
import android.util.DisplayMetrics;

import com.torrodor.smartphone.DeviceInfo;

import java.util.ArrayList;

public class FaceViewUtils {

    /**
    * 
    * 
    * Function : faceToRectTools
    *      Get faces coordinates and translate of handle samples.
    *      face 取得座標後轉換成handle用點
    * @param face             detected face
    * @param facing           camera facing info
    * @param mMatrix          transform matrix
    * @return RectF           mapped face rect
    *
    */
    public static RectF faceToRectTools(Face face, int facing, Matrix mMatrix){
        // The box is rebuilt as center plus or minus half size, using Rect's integer center and
        // integer division, so an odd size shrinks it by one unit; e.g. rect (100,-100,300,100)
        // gives x 100..300 for facing 0 and x -300..-100 when mirrored.
        RectF temprect = new RectF();
        
        if(facing==0){
	        float minix = face.rect.centerX() - face.rect.width()/2;
	        float maxx = face.rect.centerX() + face.rect.width()/2;
	        float miniy = face.rect.centerY() - face.rect.height()/2;
	        float maxy = face.rect.centerY() + face.rect.height()/2;    	
	    	temprect.set(minix, miniy, maxx, maxy);
    	} else {
	        // X is mirrored when facing != 0
	        float minix = - face.rect.centerX() - face.rect.width()/2;
	        float maxx = - face.rect.centerX() + face.rect.width()/2;
	        float miniy = face.rect.centerY() - face.rect.height()/2;
	        float maxy = face.rect.centerY() + face.rect.height()/2;    	
	    	temprect.set(minix, miniy, maxx, maxy);
    	}
        // mapRect works in place and leaves the axis-aligned bounds of the transformed box.
        mMatrix.mapRect(temprect);
		return temprect;
    }
    /**
     * 
     * 
     * Function : multiFaceToRectTools
     *      multi faces translate to square square of handle samples.
     *      多個face 轉換成handle的方形square
     * @param multiface        detected faces
     * @param facing           camera facing info
     * @param mMatrix          transform matrix
     * @return RectF           rect enclosing all faces
     *
     */
	public static RectF multiFaceToRectTools(ArrayList<Face> multiface, int facing, Matrix mMatrix)
	{
        RectF temprect = new RectF();
        // These sentinels lie beyond the ±1000 range of Camera.Face coordinates, so the first face
        // examined replaces all four.
        float minix = 5000, miniy = 5000 , maxx = -5000, maxy = -5000;
    	
	    // With fewer than two faces the else branch uses element 0 alone, so the list must be
	    // non-null and non-empty.
	    if (multiface != null && multiface.size() >= 2) {

	        // Union of all boxes; e.g. faces (100,-100,300,100) and (-300,0,-100,200) at facing 0
	        // give x -300..300 and y -100..200.
	        for (int i = 0; i < multiface.size(); i++) {
	            Face face = multiface.get(i);
	            if (facing == 0) {
		            if (minix > face.rect.centerX() - face.rect.width()/2){
		            	minix = face.rect.centerX() - face.rect.width()/2 ;
		            }
		            if (maxx < face.rect.centerX() + face.rect.width()/2){
		            	maxx = face.rect.centerX() + face.rect.width()/2;
		            }
	            } else {
		            // Negating each center mirrors the boxes, and the min and max of the mirrored
		            // edges still bound them all.
		            if (minix > - face.rect.centerX() - face.rect.width()/2){
		            	minix = - face.rect.centerX() - face.rect.width()/2 ;
		            }
		            if (maxx < - face.rect.centerX() + face.rect.width()/2){
		            	maxx = - face.rect.centerX() + face.rect.width()/2;
		            }	            	
	            }
	            if (miniy > face.rect.centerY() - face.rect.height()/2){
	            	miniy = face.rect.centerY() - face.rect.height()/2 ;
	            }
	            if (maxy < face.rect.centerY() + face.rect.height()/2){
	            	maxy = face.rect.centerY() + face.rect.height()/2;
	            }
        	}
        
        } else {
		        
				Face face = multiface.get(0);
				if (facing==0) {
					minix = face.rect.centerX() - face.rect.width()/2;
					maxx = face.rect.centerX() + face.rect.width()/2;
					miniy = face.rect.centerY() - face.rect.height()/2 ;
					maxy = face.rect.centerY() + face.rect.height()/2;
				} else {
					minix = - face.rect.centerX() - face.rect.width()/2;
					maxx = - face.rect.centerX() + face.rect.width()/2;
					miniy = face.rect.centerY() - face.rect.height()/2 ;
					maxy = face.rect.centerY() + face.rect.height()/2;
				}
        }
    	
    	temprect.set(minix, miniy, maxx, maxy);
		mMatrix.mapRect(temprect);
        return temprect;
        
	}
	
	/**
	 * Each edge is taken from the face whose center lies further toward that side; the edges
	 * themselves are not compared.
	 */
	public static RectF doubleFaceToRectTools(Face faceOne, Face faceTwo, int facing, Matrix mMatrix)
	{
        RectF temprect = new RectF();
        float minix , miniy  , maxx , maxy ;
    	
	    // When faceOne's center is left of faceTwo's (ties take the else branch), facing 0 takes
	    // faceOne's left and faceTwo's right; negation reverses that order, so when mirrored
	    // faceTwo supplies the left.
	    if (faceOne.rect.centerX() < faceTwo.rect.centerX()) {

            if (facing==0) {
	            minix = faceOne.rect.centerX() - faceOne.rect.width()/2;
	            maxx = faceTwo.rect.centerX() + faceTwo.rect.width()/2;
            } else {
	            minix = - faceTwo.rect.centerX() - faceTwo.rect.width()/2;
	            maxx = - faceOne.rect.centerX() + faceOne.rect.width()/2;        	
            }
            // E.g. faceOne (-100,-100,100,100) and faceTwo (350,250,450,350) at facing 0 give x
            // -100..450 and y -100..350.
            if (faceOne.rect.centerY() < faceTwo.rect.centerY()) {
	            miniy = faceOne.rect.centerY() - faceOne.rect.height()/2;
	            maxy = faceTwo.rect.centerY() + faceTwo.rect.height()/2;            	
            } else {
	            miniy = faceTwo.rect.centerY() - faceTwo.rect.height()/2;
	            maxy = faceOne.rect.centerY() + faceOne.rect.height()/2;            	
            }        
        
        } else {
   
			if (facing==0) {
				minix = faceTwo.rect.centerX() - faceTwo.rect.width()/2;
				maxx = faceOne.rect.centerX() + faceOne.rect.width()/2;
			} else {
				minix = - faceOne.rect.centerX() - faceOne.rect.width()/2;
				maxx = - faceTwo.rect.centerX() + faceTwo.rect.width()/2;
			}
            if (faceOne.rect.centerY() < faceTwo.rect.centerY()) {
	            miniy = faceOne.rect.centerY() - faceOne.rect.height()/2;
	            maxy = faceTwo.rect.centerY() + faceTwo.rect.height()/2;            	
            } else {
	            miniy = faceTwo.rect.centerY() - faceTwo.rect.height()/2;
	            maxy = faceOne.rect.centerY() + faceOne.rect.height()/2;            	
            }        
        }
    	
    	temprect.set(minix, miniy, maxx, maxy);
		mMatrix.mapRect(temprect);
        return temprect;
        
	}
	
	/**
	 * Faces after index 0 are boxed as in faceToRectTools and drawn with the caller's Paint; index
	 * 0 is never drawn, and lists of size 0 or 1 draw nothing.
	 */
	public static void drawOtherFace(Canvas canvas, ArrayList<Face> faces, int facing, Matrix mMatrix, Paint mPaint, int leftLimit, int rightLimit)
	{
		if(faces.size()>1)
		{    		
			 RectF temprect = new RectF();
			 float minix, miniy, maxx, maxy;
			 for (int i = 1; i < faces.size(); i++) {

	             Face face = faces.get(i);
	             if(facing==0){
	             	minix = face.rect.centerX() - face.rect.width()/2;
	             	maxx = face.rect.centerX() + face.rect.width()/2;
	             	miniy = face.rect.centerY() - face.rect.height()/2;
	             	maxy = face.rect.centerY() + face.rect.height()/2;    	
		     		temprect.set(minix, miniy, maxx, maxy);
	         	} else {
		             minix = - face.rect.centerX() - face.rect.width()/2;
			         maxx = - face.rect.centerX() + face.rect.width()/2;
			         miniy = face.rect.centerY() - face.rect.height()/2;
			         maxy = face.rect.centerY() + face.rect.height()/2;    	
		         	temprect.set(minix, miniy, maxx, maxy);
	         	}
	
	             mMatrix.mapRect(temprect);
	             // only faces fully inside the limits are drawn
	             boolean mTemp = false;
	             // The limits are compared with the mapped rect, so they are in canvas
	             // coordinates, and a box that only touches a limit is skipped as well.
	             mTemp = (temprect.left<=leftLimit || temprect.right>=rightLimit);
	             if(!mTemp){
	             	canvas.drawRect(temprect, mPaint);
	             }
	         }
		}
	}
	
	/**
	 * Aim rect for the open source gimbal
	 * */
	public static RectF openSourceCameraCaptureAimUI(boolean isPortrait, ScreenParams params) {
	
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int screenHeight = params.height;
		int screenWidth = params.width;
		int degree 		 = params.rotation;
		// A rotation with no branch, including 90, returns this rect all zero.
		RectF temprect = new RectF();
		
		if (isPortrait) {
			if (degree == 0) {
				// A square 1.5 grid cells wide centered at column 4.5, row 2.0; e.g. spacing
				// 100x200 gives (375,250,525,550). At 180 it is centered on row 3.0, and at 270 on
				// column 2.5, row 2.5.
				temprect.set(mDivisorX * 3.75F, mDivisorY * 1.25F, 
						mDivisorX * 5.25F, mDivisorY * 2.75F);	
			} else if(degree == 90) {
			} else if(degree == 180) {
				temprect.set(mDivisorX * 3.75F, mDivisorY * 2.25F, 
						mDivisorX * 5.25F, mDivisorY * 3.75F);
			} else if(degree == 270) {
				temprect.set(mDivisorX * 1.75F, mDivisorY * 1.75F,
						mDivisorX * 3.25F, mDivisorY * 3.25F);					
			}
		} else {//ORIENTATION_LANDSCAPE
			// Landscape gives bands: columns 3.75 to 5.25 at full height for 0 and 180, and rows
			// 1.75 to 3.25 at full width for 270.
			if (degree == 0) {
				temprect.set(mDivisorX * 3.75F ,0.0F,
						mDivisorX * 5.25F, screenHeight);
			} else if(degree == 90) {
			} else if(degree == 180) {
				temprect.set(mDivisorX * 3.75F ,0.0F,
						mDivisorX * 5.25F, screenHeight);
			} else if(degree == 270) {
				temprect.set(0.0F, mDivisorY * 1.75F,
						screenWidth, mDivisorY * 3.25F);					
			}		
		}
 		
 		return temprect;
 	}
	
	public static RectF cameraCaptureAimUI(boolean isPortrait, ScreenParams params) {
	
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int screenHeight = params.height;
		int screenWidth = params.width;
		int degree 		 = params.rotation;
		// Only rotations 0 and 270 set a rect in this method; 90 and 180 return it all zero.
		RectF temprect = new RectF();
		
		if (isPortrait) {
			if (degree == 0) {
				  // Centered at column 4.5, row 2.0, with a half-size that depends on the maker
				  // (case-insensitive): 0.75 grid for Lenovo or Asus, 0.625 for samsung, 0.5
				  // otherwise; e.g. another maker with spacing 100x200 gives (400,300,500,500).
				  if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || 
				  	 DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))
				  {
				  temprect.set(mDivisorX * 3.75F , mDivisorY * 1.25F , mDivisorX * 5.25F , mDivisorY * 2.75F );
				  } else if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung"))
					  temprect.set(mDivisorX * 3.875F , mDivisorY * 1.375F , mDivisorX * 5.125F , mDivisorY * 2.625F );
				  else
					  temprect.set(mDivisorX * 4.0F , mDivisorY * 1.5F , mDivisorX * 5.0F , mDivisorY * 2.5F );
			} else if(degree == 270) {
				// At 270 the left edge stays at column 2.0 for every maker while the other edges
				// change, so the square is centered on row 2.5 but its column center moves.
				if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || 
				  	 DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))
					temprect.set(mDivisorX * 2.0F, mDivisorY * 1.75F,
							mDivisorX * 3.5F, mDivisorY * 3.25F);
				else if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung"))
					temprect.set(mDivisorX * 2.0F, mDivisorY * 1.875F,
							mDivisorX * 3.25F, mDivisorY * 3.125F);
				else
					temprect.set(mDivisorX *2, mDivisorY* 2,
							mDivisorX * 3, mDivisorY * 3);
			}
		} else {//ORIENTATION_LANDSCAPE
			// The landscape bands use the same per-maker half-widths, centered on column 4.5 at 0
			// and on row 2.5 at 270.
			if (degree == 0) {
				if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || 
				  	 DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))
					temprect.set(mDivisorX *3.75F ,0.0F,
							mDivisorX * 5.25F, screenHeight);
				else if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung"))
					temprect.set(mDivisorX *3.875F ,0.0F,
							mDivisorX * 5.125F, screenHeight);
				else
					temprect.set(mDivisorX *4 ,0.0F,
							mDivisorX * 5, screenHeight);
			} else if(degree == 270) {
				if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || 
				  	 DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))
					temprect.set(0.0F, mDivisorY * 1.75F,
							screenWidth, mDivisorY * 3.25F);					
				else if(DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung"))
					temprect.set(0.0F, mDivisorY * 1.875F,
							screenWidth, mDivisorY * 3.125F);
				else
					temprect.set(0.0F, mDivisorY * 2,
							screenWidth, mDivisorY * 3);
			}		
		}
 		
 		return temprect;
 	}

	public static RectF cameraCaptureAimUI2(boolean isPortrait, ScreenParams params) {
		
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int screenHeight = params.height;
		int screenWidth = params.width;
		int degree 		 = params.rotation;
		RectF temprect = new RectF();
		
		if (isPortrait) {
			// The margin is added to each side of a one-cell square, in grid cells; any maker not
			// listed keeps 0.
			float bracketMargin = 0;
			if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("Lenovo") || 
				DeviceInfo.MANUFACTURER.equalsIgnoreCase("Asus"))
				bracketMargin = 0.25F; //unit is grid
			else if (DeviceInfo.MANUFACTURER.equalsIgnoreCase("samsung"))
				bracketMargin = 0.125F;
			if (degree == 0) {
				// E.g. samsung with spacing 100x200 gives (387.5,275,512.5,525), the same rect
				// cameraCaptureAimUI gives at degree 0.
				temprect.set(mDivisorX * (4.0F-bracketMargin), mDivisorY *(1.5F-bracketMargin),
						mDivisorX * (5.0F+bracketMargin), mDivisorY * (2.5F+bracketMargin));
			} else if(degree == 90) {
			} else if(degree == 180) {
				// 180 moves the center to row 3.0, 270 to column 2.5, row 2.5, and 90 leaves the
				// rect empty.
				temprect.set(mDivisorX * (4.0F-bracketMargin), mDivisorY * (2.5F-bracketMargin),
						mDivisorX * (5.0F+bracketMargin), mDivisorY * (3.5F+bracketMargin));
			} else if(degree == 270) {
				temprect.set(mDivisorX * (2.0F-bracketMargin), mDivisorY * (2.0F-bracketMargin),
						mDivisorX * (3.0F+bracketMargin), mDivisorY * (3.0F+bracketMargin));
			}
		} else {//ORIENTATION_LANDSCAPE
			// Landscape ignores bracketMargin and uses the same bands as
			// openSourceCameraCaptureAimUI.
			if (degree == 0) {
				temprect.set(mDivisorX *3.75F ,0.0F,
						mDivisorX * 5.25F, screenHeight);
			} else if(degree == 90) {
			} else if(degree == 180) {
				temprect.set(mDivisorX *3.75F ,0.0F,
						mDivisorX * 5.25F, screenHeight);
			} else if(degree == 270) {
				temprect.set(0.0F, mDivisorY * 1.75F,
						screenWidth, mDivisorY * 3.25F);
			}		
		}
 		
 		return temprect;
 	}
	
	public static RectF cameraCaptureAimUIGimbal_iSteady(ScreenParams params) {
		
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int degree 		 = params.rotation;
		// Each rotation gives a square 1.75 cells wide: centered at column 4.5, row 2.0 for 0; at
		// column 4.5, row 3.0 for 180; at column 3.5, row 2.5 for 270. Any other value leaves it
		// empty.
		RectF temprect = new RectF();
		
			if (degree == 0) 
				temprect.set(mDivisorX * (3.625F) , mDivisorY * (1.125F) , 
						mDivisorX * (5.375F) , mDivisorY * (2.875F) );
			else if (degree == 180) 
				temprect.set(mDivisorX * (3.625F) , mDivisorY * (2.125F) , 
						mDivisorX * (5.375F) , mDivisorY * (3.875F) );
			else if (degree == 270) 
				temprect.set(mDivisorX * (2.625F) , mDivisorY * (1.625F),
						mDivisorX * (4.375F) , mDivisorY * (3.375F));
 		
 		return temprect;
 	}
	
	public  static RectF cameraCaptureAimUIStick(MotorOrientation mOrientation,ScreenParams params) {
	
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int screenHeight = params.height;
		int screenWidth = params.width;
		int degree 		 = params.rotation;
		RectF temprect = new RectF();

		// Only PORTRAIT and SENSOR set a rect; LANDSCAPE and default return it empty.
		switch (mOrientation) {
		case ORIENTATION_PORTRAIT:
			// The cast applies before the integer division; e.g. width 2400, height 1080: 2400 -
			// 1436.4 = 963.6, cast to 963, /3 = 321, +2 = 323.
			int factor = (int)(screenWidth-screenHeight*1.33F)/3 + 2;
			// 0 and 180 give full-width row bands (1.25 to 2.75, or 2.25 to 3.75); 90 and 270 give
			// full-height column bands 4.5 to 6.0 and 3.5 to 5.0, shifted left by factor.
			if (degree == 0)
				temprect.set(0.0F, mDivisorY *1.25F, screenWidth, mDivisorY * 2.75F);
			else if(degree == 90)
				temprect.set(mDivisorX * 4.5F - factor, 0.0F, mDivisorX*6.0F - factor , screenHeight );	
			else if(degree == 180)
				temprect.set(0.0F, mDivisorY * 2.25F, screenWidth, mDivisorY * 3.75F);
			else if(degree == 270)
				temprect.set(mDivisorX * 3.5F - factor, 0.0F, mDivisorX*5.0F - factor , screenHeight );					
			break;
		case ORIENTATION_LANDSCAPE:
			break;	
		case ORIENTATION_SENSOR:
			// This band ignores rotation and factor.
			temprect.set(mDivisorX * 3.5F, 0.0F , mDivisorX * 5.0F , screenHeight  );
		
			break;
		default:
			break;
		}
		
 		
 		return temprect;
 	}
	
	/**
	 * The short screen side is treated as height and the long side as width whatever the
	 * orientation, so the overlay assumes a canvas whose long side runs horizontally.
	 */
	public static void faceViewDebug(final DisplayMetrics screenOption, Canvas canvas,RectF 
			temprect) 
	{
		int screenWidth = (screenOption.heightPixels>screenOption.widthPixels)?screenOption.widthPixels:screenOption.heightPixels;
		int screenHeight = (screenOption.heightPixels>screenOption.widthPixels)?screenOption.heightPixels:screenOption.widthPixels;
		
		Paint p = DrawPaint.initPaint(Color.RED, 10);
		Paint paint = DrawPaint.initPaint(Color.GREEN, 10);
		float density = screenOption.density;
		// E.g. 2400x1080 at density 3: cast 963, /2 = 481, +3 = 484, so the red lines fall at x
		// 484 and 1916.
		int sideMargin = (int)(screenHeight - screenWidth*1.33F)/2;
    sideMargin += (int)(density*1);
		canvas.drawLine(sideMargin, 0, sideMargin, screenWidth, p);
		canvas.drawLine(screenHeight - sideMargin, 0, screenHeight - sideMargin, screenWidth, p);
		// Green marks the aim rect plus a tick 10% of the short side down from the top at its
		// center; red lines and a radius-2 dot mark its center.
		canvas.drawRect(temprect, paint);
		canvas.drawLine(temprect.centerX(),0,temprect.centerX(),(int)(screenWidth*0.1F),paint);
		canvas.drawLine(temprect.centerX(),0,temprect.centerX(),screenWidth,p);
	    canvas.drawLine(0,temprect.centerY(),screenHeight,temprect.centerY(),p);    
	    canvas.drawCircle(temprect.centerX(), temprect.centerY(), 2, p);
	}
	
	/**
	 * Same overlay as faceViewDebug, but the margin is a third of the surplus width.
	 */
	public static void faceViewDebugForStick(final DisplayMetrics screenOption, Canvas canvas,RectF 
	temprect) 
{
	int screenWidth = (screenOption.heightPixels>screenOption.widthPixels)?screenOption.widthPixels:screenOption.heightPixels;
	int screenHeight = (screenOption.heightPixels>screenOption.widthPixels)?screenOption.heightPixels:screenOption.widthPixels;
	
	Paint p = DrawPaint.initPaint(Color.RED, 10);
	Paint paint = DrawPaint.initPaint(Color.GREEN, 10);
	float density = screenOption.density;
	// E.g. 2400x1080 at density 3: 963/3 = 321, +3 = 324, so the lines fall at x 324 and 1752.
	int sideMargin = (int)(screenHeight - screenWidth*1.33F)/3;
    sideMargin += (int)(density*1);
	canvas.drawLine(sideMargin, 0, sideMargin, screenWidth, p);
	// The right line sits 2*sideMargin from the far edge.
	canvas.drawLine(screenHeight - sideMargin*2, 0, screenHeight - sideMargin*2, screenWidth, p);
	canvas.drawRect(temprect, paint);
	canvas.drawLine(temprect.centerX(),0,temprect.centerX(),(int)(screenWidth*0.1F),paint);
    canvas.drawLine(temprect.centerX(),0,temprect.centerX(),screenWidth,p);
    canvas.drawLine(0,temprect.centerY(),screenHeight,temprect.centerY(),p);    
    canvas.drawCircle(temprect.centerX(), temprect.centerY(), 2, p);
}
	 
    /**
     * Returns {leftRight, upDown} codes from the distance between the aim center and the face
     * center; absolute values are used, so the direction is not reported.
     */
    public static int[] moveCalculate(boolean isPortrait, ScreenParams params, RectF temprect,
    		RectF facerect)
    {
		//獲得螢幕資訊
		int mDivisorX = params.spacingX;
		int mDivisorY = params.spacingY;
		int degree      = params.rotation;
		float[] distance = new float[2];
		
		// For 90 and 270 the axes swap, yet distance[0] is still compared with spacingX; any other
		// rotation leaves both distances 0.
		if(degree == 0 || degree == 180) {
			distance[0] = Math.abs(temprect.centerX() - facerect.centerX());
			distance[1] = Math.abs(temprect.centerY() - facerect.centerY());
		} else if(degree == 270 || degree == 90) {
			distance[0] = Math.abs(temprect.centerY() - facerect.centerY());
			distance[1] = Math.abs(temprect.centerX() - facerect.centerX());				
		}
		
		int leftRight = 0;
		int upDown = 0;
		if (isPortrait) {
		// Any distance beyond half a column spacing gives 1, since both higher bands set 1. E.g.
		// spacing 100x200, degree 0, aim center (450,400), face center (600,450): 150 > 50 gives 1
		// and 50 <= 100 gives 0, so the result is {1, 0}.
		if( distance[0] <= mDivisorX * 0.5 )
		{
			leftRight = 0;
		} else if(distance[0] > mDivisorX * 0.5 && distance[0] <= mDivisorX * 1.5 )
		{
			leftRight = 1;
		} else if(distance[0] > mDivisorX * 1.5) {
			leftRight = 1;
		}
		
		 // Portrait reports 2 for a vertical offset beyond half a row spacing.
		 if( distance[1] <= mDivisorY * 0.5 )
		 {
			 upDown = 0;
	     } else if(distance[1] > mDivisorY * 0.5  )
	     {
	    	 upDown =2;
	     } 	
		} else {
			if( distance[0] <= mDivisorX * 0.5 )
			{
				leftRight = 0;
			} else if(distance[0] > mDivisorX * 0.5 && distance[0] <= mDivisorX * 1.5 )
			{
				leftRight = 1;
			} else if(distance[0] > mDivisorX * 1.5) {
				leftRight = 1;
			}
			
			 // Both landscape branches set 0, so only leftRight can be non-zero here.
			 if( distance[1] <= mDivisorY * 0.5 )
			 {
				 upDown = 0;
		     } else if(distance[1] > mDivisorY * 0.5  )
		     {
		    	 upDown =0;
		     } 
		}
		int[] answer = {leftRight,upDown};
    	return answer;
    }
}    // class
