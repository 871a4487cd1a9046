/*
 * Two static one-second timers share the static counters and DataHandlerService state. The poll
 * timer, started by StartTimer, sends "0110" while MAF_TESTED is false. While poll_on holds, it
 * also sends "010D" every fourth tick; once poll_on is false it cancels itself. The trip timer,
 * started by startTripTimer, counts elapsed seconds into hours, minutes and seconds and pushes the
 * text to updateTimer. After more than three seconds, while OBDSTATE is below STATE_RUNNING, it
 * stops counting and cancels the poll timer.
 */
package com.quadetor.quadetor_release_beta;

import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ApplicationTimers {
	
	static Timer et,eXt,tt;
	static TimerTask event_task,eXt_task,trip_time_task;
	static long old_timestamp = ApplicationMethods.getTimestamp();
	public static int time = 7;
	static int time_sec = 0, time_min = 0, time_hr=0;
	
	protected static void StartTimer(){
		long timestamp = ApplicationMethods.getTimestamp();
		LogWriter.write_info("StartTimer() "+ timestamp + "\n");
		time = 4;
		if(time!=0)pollTimer();
		else {time = 4; pollTimer();}
	}	
	
	private static void pollTimer(){
		et = new Timer();
		event_task = new TimerTask(){
			@Override
			public void run() {
			 if(DataHandlerService.MAF_TESTED == false)
			{
				DataHandlerService.pid_msg = "10"; String msg = "01"+DataHandlerService.pid_msg;
				DataHandlerService.pollDeviceWithDelay(msg,250);
				
			}
			// From 4 the count reaches 0 on the fourth tick, three seconds after the first, then
			// is set back to 4.
			if(time>0) time--;
			if(time==0 && DataHandlerService.poll_on){
				time = 4;
				DataHandlerService.pid_msg = "0D"; String msg = "01"+DataHandlerService.pid_msg;
				DataHandlerService.pollDeviceWithDelay(msg,250);
			}
			else if(time==0 && !DataHandlerService.poll_on){
					et.cancel(); et.purge(); time=4; 
			}
		}};
		et.scheduleAtFixedRate(event_task, 0, 1000);
	}
	
	protected static void startTripTimer(){
		time = 4;
		mTimer();
	}

	public static void mTimer(){
		tt = new Timer();
		trip_time_task = new TimerTask(){
			@Override
			public void run() {
				if (time_sec > 3 && DataHandlerService.OBDSTATE < DataHandlerService.STATE_RUNNING){
					et.cancel(); et.purge();
				}else{
				time_sec++;
				if (time_sec>=60){
				time_sec = 0;
				time_min++;
				}
				if(time_min>=60){
					time_min = 0;
					time_hr++;
				}
				if (time_hr>=24){
					time_hr = 0;
				}
				if (time_sec!=-1){
					Bundle timer_bundle = new Bundle();
					// Hours are padded here, minutes and seconds in the branches: 1 h 5 min 7 s
					// shows as "01:05:07".
					String s_time_hr = time_hr+""; if(time_hr<10){s_time_hr = "0"+time_hr;}
					if(time_sec<10 && time_min<10){
						timer_bundle.putString ("time", s_time_hr+":0"+time_min+":0"+time_sec );
						DataHandlerService.updateTimer(timer_bundle);
					}
					else if(time_sec>=10 && time_min<10){
						timer_bundle.putString ("time", s_time_hr+":0"+time_min+":"+time_sec );
						DataHandlerService.updateTimer(timer_bundle);
					}
					else if(time_sec<10 && time_min>=10){
						timer_bundle.putString ("time", s_time_hr+":"+time_min+":0"+time_sec );
						DataHandlerService.updateTimer(timer_bundle);
					}
					else {
						timer_bundle.putString ("time", s_time_hr+":"+time_min+":"+time_sec );
						DataHandlerService.updateTimer(timer_bundle);
					}
					}
				}
		}};
		tt.scheduleAtFixedRate(trip_time_task, 0, 1000);
	}	
}
