/*
 * Returns one of nine road drawables chosen at random, using a new Random on each call, so
 * successive calls may repeat an image.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Random;

public class ArtShuffle {
	/**
	 * Loads the image through the given Context's resources.
	 */
	protected static Drawable getArt(Context mContext){
		Random rm = new Random();
		Drawable mBackground;
		// nextInt(9) yields 0 to 8, each mapped to its own image, so every image has the same
		// chance.
		int i = rm.nextInt(9);
		
		switch(i){
		 case 0:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road1);
			 break;
		 case 1:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road2);
			 break;
		 case 2:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road3);
			 break;
		 case 3:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road4);
			 break;
		 case 4:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road5);
			 break;
		 case 5:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road6);
			 break;
		 case 6:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road7);
			 break;
		 case 7:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road8);
			 break;
		 case 8:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road9);
			 break;
		 default:
			 mBackground = mContext.getResources().getDrawable(R.drawable.road1);
			 break;
		}

		return mBackground;
	}

}
