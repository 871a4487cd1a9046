/*
 * Builds a frame-by-frame animation of a coloured circle whose radius moves from oldRadius to
 * radius while a currency label counts from oldValue toward newValue. The constructor adds every
 * frame up front: a start frame, 95 intermediate frames and a final frame, 40 ms each, about 3.9 s
 * in all. CircleDrawable limits each radius to between 0.11 and 0.50 of the width.
 */
package com.quadetor.quadetor_release_beta;

import android.graphics.drawable.AnimationDrawable;

import java.text.NumberFormat;
import java.util.Locale;

public class CircleAnimation extends AnimationDrawable {
	private int frames=95;
	private int duration=40;


    public CircleAnimation(float radius,float oldRadius, int color_code, Double oldValue, double newValue) {
        // An infinite old value is replaced by 100.00 before the step size is computed.
        if (oldValue.isInfinite()) {oldValue=100.00;}

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(4);

        NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
       String oText=cf.format( oldValue);
       String nText=cf.format( newValue);

      CircleDrawable aDrawable = new CircleDrawable(oldRadius,color_code,oText); //original frame
       CircleDrawable zDrawable = new CircleDrawable(radius,color_code,nText); //final frame
       float radiusDelta = radius-oldRadius;
       double valueDelta = newValue-oldValue; 
       // The 1.3 factor makes the label reach newValue after 74 of the 95 steps, and the clamps
       // below then hold it there. For example, going from 10 to 20 moves 0.137 per frame.
       valueDelta = (valueDelta/frames)*1.3;
       radiusDelta = radiusDelta/frames; 
       

       if (radiusDelta>0) { //increase circle size, start with original frame
          addFrame(aDrawable,duration);
          for (int i = 1; i < frames+1; i++) {
           	String oText2=cf.format( oldValue);
        	CircleDrawable mDrawable = new CircleDrawable((oldRadius+i*radiusDelta),color_code,oText2);
          	addFrame(mDrawable,duration);
             oldValue = oldValue + valueDelta;
            if (valueDelta>0) { //upward movement
                if(oldValue>newValue) {oldValue=newValue;}
              } else {   //downward movement
                if(oldValue<newValue) {oldValue=newValue;}
              }

          }
          addFrame(zDrawable,duration);
       } else if (radiusDelta<0) { //decrease circle size, start with original frame
          addFrame(aDrawable,duration);
          // radiusDelta is negative here, so radius - i*radiusDelta runs from oldRadius at i=95
          // down to one step above radius at i=1; zDrawable then supplies the exact end.
          for (int i = frames; i>0; i--) {
          	String oText2=cf.format( oldValue);
          	CircleDrawable mDrawable = new CircleDrawable(( radius-i*radiusDelta),color_code,oText2);
          	addFrame(mDrawable,duration);
            oldValue = oldValue + valueDelta;
            if (valueDelta>0) { //upward movement
                if(oldValue>newValue) {oldValue=newValue;}
              } else {   //downward movement
                if(oldValue<newValue) {oldValue=newValue;}
              }

          }
           addFrame(zDrawable,duration);
       } else if (radiusDelta==0) { //stay static, final frame
           addFrame(zDrawable,duration);
       }
  	}


}
