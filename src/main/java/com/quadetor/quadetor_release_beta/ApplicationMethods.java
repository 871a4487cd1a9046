/*
 * Static helpers format the current time, roll yyyyMMdd counters across month ends and map trip
 * type codes to labels. The instance methods turn integer readings into speed, rpm, air flow and
 * temperature values, then into fuel used, distance and miles per gallon. Air_Flow and MAFstatus
 * branch on DataHandlerService.MAF_DETECTED.
 */
package com.quadetor.quadetor_release_beta;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ApplicationMethods {
		
		    @SuppressLint("SimpleDateFormat") public static String sDate(){
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		    	Date date = new Date();
		    	return sdf.format(date.getTime());
		    }
		    
		    @SuppressLint("SimpleDateFormat") public static String iDate(){
		    	SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
		    	Date date = new Date();
		    	return idf.format(date.getTime());
		    }
		    
		    @SuppressLint("SimpleDateFormat") public static int sTime(){
		    	SimpleDateFormat hf = new SimpleDateFormat("HH");
		    	Date date = new Date();
		    	String Time = hf.format(date.getTime());
		    	return Integer.parseInt(Time);
		    }
		    
		    @SuppressLint("SimpleDateFormat") public static int iMonth(){
		    	SimpleDateFormat mf = new SimpleDateFormat("yyyyMM");
		    	Date date = new Date();
		    	String Time = mf.format(date.getTime());
		    	return Integer.parseInt(Time);
		    }
		public static long getTimestamp(){
		    return System.currentTimeMillis();
		}
		/**
		 * Moves a counter that stepped past a month end in 2014, January to November, to the first
		 * of the next month: 20140132 becomes 20140201. Other values come back unchanged.
		 */
		public static int adjustDateCounterAscending( int iDate ){
			int SQLdate = iDate;
			
			if(SQLdate>20140131 && SQLdate<20140201){
				SQLdate = 20140201;
			}
			if(SQLdate>20140228 && SQLdate<20140301){
				SQLdate = 20140301;
			}
			if(SQLdate>20140331 && SQLdate<20140401){
				SQLdate = 20140401;
			}
			if(SQLdate>20140430 && SQLdate<20140501){
				SQLdate = 20140501;
			}
			if(SQLdate>20140531 && SQLdate<20140601){
				SQLdate = 20140601;
			}
			if(SQLdate>20140630 && SQLdate<20140701){
				SQLdate = 20140701;
			}
			if(SQLdate>20140731 && SQLdate<20140801){
				SQLdate = 20140801;
			}
			if(SQLdate>20140831 && SQLdate<20140901){
				SQLdate = 20140901;
			}
			if(SQLdate>20140930 && SQLdate<20141001){
				SQLdate = 20141001;
			}
			if(SQLdate>20141031 && SQLdate<20141101){
				SQLdate = 20141101;
			}
			if(SQLdate>20141130 && SQLdate<20141201){
				SQLdate = 20141201;
			}
			return SQLdate;
			

		}
		
		/**
		 * Rolls a yyyyMMdd integer stepped past the end of a month, or back to day 00, onto the
		 * real date: 20160132 gives 20160201 and 20161200 gives 20161130.
		 */
		@SuppressLint("SimpleDateFormat") public static int realDate(int iDate){
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time of day so only the date fields decide the result; the month
			// is zero-based, hence the -1.
			c.clear();
			c.set(iDate / 10000, iDate / 100 % 100 - 1, iDate % 100);
			return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
		}

		/**
		 * Codes 1 to 5 have labels; any other value, including 0, gives "None Selected".
		 */
		protected static String getTripType(int tripType){
			String TripType = "None Selected";
			switch(tripType){
			 case 1:
				 TripType = "Commute";
				 break;
			 case 2:
				 TripType = "Leisure";
				 break;
			 case 3:
				 TripType = "Reimbursable";
				 break;
			 case 4:
				 TripType = "Errand";
				 break;
			 case 5:
				 TripType = "Long Distance";
				 break;
			}
			
			return TripType;
		}

	/**
	 * One of the two checks always matches, replacing the starting value; the result is also
	 * stored in the shared static field.
	 */
	public String MAFstatus(){
		DataHandlerService.MAFstatus = "Φ θ";
		if(DataHandlerService.MAF_DETECTED)
			DataHandlerService.MAFstatus = "θ";
		if(!DataHandlerService.MAF_DETECTED)
			DataHandlerService.MAFstatus = "Φ";
		return DataHandlerService.MAFstatus;
	}
	public int Spd_Int(Integer valueA){
		return valueA;
	}
	public double o2volts(Integer valueA){
		return valueA/200.0;
	}
	
	/**
	 * The arithmetic is done in int before widening to double, so 200 gives 72*100/128 = 56.0 and
	 * 128 gives 0.0.
	 */
	public double o2ratio(Integer valueB){
		return ((valueB-128))*100/128;
	}
	public double stfTrim(Integer valueA){
		return ((valueA-128))*100/128;
	}
	/**
	 * Example: 12 and 128 give (3072 + 128) / 4 = 800; anything under 599 is raised to 599.
	 */
	public int Rpm_Int(Integer valueA, Integer valueB){
		int Rpm_Int = (256*valueA+valueB)/4;
		if(Rpm_Int< 599) Rpm_Int = 599;
		return Rpm_Int;
	}
	public int Map_Int(Integer valueA){
		return valueA;
	}
	public double Maf_Int(Integer valueA, Integer valueB){
		return (256.0*valueA + valueB)/100.0;
	}
	/**
	 * Subtracts 40 and floors at 1: 30 gives 1, 100 gives 60.
	 */
	public int Air_Int(Integer valueA){
		int Air_Int = valueA-40;
		if (Air_Int < 1) Air_Int=1;
		return Air_Int;
	}
	/**
	 * The negated comparison replaces results at or below 0.00014, and NaN, with 0.00014.
	 */
	public double fuel_used(double Air_Flow){
		double fuel_used = Air_Flow/14.7/454/6.17;
		if (!(fuel_used > 0.00014)) fuel_used = 0.00014;
		return fuel_used;
	}
	public double milage(int Spd_Int){
		return Spd_Int * 0.621371 / 3600.0;
	}
	/**
	 * Returns 0 when either sum is zero instead of dividing.
	 */
	public double mpg_calc(double milage_sum, double fuel_used_sum){
		double mpg_calc;
		if (milage_sum==0.0){
			mpg_calc = 0;
		}else{
			if(fuel_used_sum==0.0){
				mpg_calc = 0;
			}else{
				mpg_calc = milage_sum/fuel_used_sum;
			}
		}
		return mpg_calc;
	}
	
	/**
	 * With a MAF sensor the Maf_Int reading is used directly; otherwise flow is estimated from
	 * rpm, Map_Int, Air_Int plus 273.15 and engine_size.
	 */
	public double Air_Flow(double Maf_Int, int Rpm_Int, int Map_Int, int Air_Int, double engine_size){
		double Air_Flow;
			
		if (DataHandlerService.MAF_DETECTED) 
			Air_Flow = Maf_Int;
		else
			Air_Flow = (Rpm_Int*Map_Int/(Air_Int + 273.15)/120.0*0.75*engine_size*28.97 / 8.314);
		return Air_Flow;
	}
}
