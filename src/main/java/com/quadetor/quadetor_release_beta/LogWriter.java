package com.quadetor.quadetor_release_beta;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes go to one text file per day under the app's external files folder; both methods do their
 * work on a new thread each call and return before it finishes.
 */
public class LogWriter
{	 
		/**
		 * Returns at once; any IOException is swallowed, so a failed write leaves no trace and is
		 * not retried.
		 */
		protected static void write_info (final String logmsg)
		{
			
			//write the incoming message to the external storage on another thread 
			Thread w_thread = new Thread()
			{
				//fill record with date, check file existence, write data, close
				public void run()
				{

					String sDate = ApplicationMethods.sDate();
					String intDate = ApplicationMethods.iDate();
					
					File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/Quadetor/files");//grab the path containing the log files
					myFilesDir.mkdirs();//ensure a directory exists at that path
										
					String dataline = "Log File " + sDate + ", " +  logmsg + "\n"; //add the current time to the message
					
					// Every message logged on the same day goes to the same file, because the name
					// comes only from the integer date.
					File myfile = new File(myFilesDir + "/" + intDate + ".txt");//use an integer form of the date for file naming
					if (myfile.exists())//if the file exists, append information
					{
	                    try 
	                    {
	                        FileWriter write = new FileWriter(myfile, true);//append mode
	                        try {
	                            write.append(dataline);
	                        } finally {
	                            write.close();
	                        }
	                    } 
	                    catch (IOException e) {}
					}
					else
					{
						try 
	                    {
	                        // Append mode also creates the file when it does not exist yet.
	                        FileWriter write = new FileWriter(myfile, true);//autocreate file
	                        try {
	                            write.append(dataline);//write
	                        } finally {
	                            write.close();//close
	                        }
	                    } 
	                    catch (IOException e) 
	                    {
	                    }
					}
						
				}
			};
			w_thread.start();//begin
				
		}
		
		
		/**
		 * today must be in the same integer form used for log file names; files from the three
		 * codes before today and today itself are never deleted.
		 */
		protected static void deleteOldLogFiles (final int today)
		{
			//ensure the directory exists and remove old logs, run on a separate thread
			Thread w_thread = new Thread()
			{
				
				public void run()
				{
					
					File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/Quadetor/files");
					if(myFilesDir.exists())
					{
						// Only codes from 180 below today upward are examined, so older files are
						// left in place.
						int oldDate = today - 180;//fetch the oldest possible date code
						
						while (today > oldDate +3)
						{
							// The counter is adjusted before each check, and the loop stops as
							// soon as it comes within 3 of today.
							oldDate = ApplicationMethods.adjustDateCounterAscending (oldDate);//take the oldest possible date and make sure it is possible
							if(today <= oldDate +3)//stop once the date is within 3 days of today
							{
								break;
							}
									
							File myfile = new File(myFilesDir + "/" + String.valueOf(oldDate) + ".txt");
							if (myfile.exists())//if the file exists, DELETE it
							{
								myfile.delete();
														
							}
							oldDate++;
													
						}
					}
					else//ensure the directory exists
					{
						// A missing folder is created and nothing is deleted on that run.
						myFilesDir.mkdirs();
					}
				}
			};
			w_thread.start();
		}

}
