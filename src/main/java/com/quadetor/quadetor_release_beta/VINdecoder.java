/*
 * Turns a space-separated hex byte response into up to 17 VIN characters and maps VIN characters
 * to a make or a model year. VIN_Array splits the text and finds the first "01" token. It hands
 * that index to fill_array, which converts each later non-colon token through ascii into a fixed
 * 17-slot array. VehicleMake and VehicleYear are separate lookups over short strings taken from
 * that result.
 */
package com.quadetor.quadetor_release_beta;

import android.util.Log;

import java.util.Arrays;

public class VINdecoder
{

	/**
	 * Scans tokens from the left and stops at the first exact "01". The else branch ends the scan
	 * once the index reaches the array length, leaving vin_start at 0. Example: "41 01 0: 31 32"
	 * splits into [41, 01, 0:, 31, 32] and gives vin_start 1.
	 */
	public static String[] VIN_Array(String dataRecieved)
	{
		int vin_start = 0;
	
		String[] OBD_bytes = dataRecieved.trim().split(" ");
		
		// Find the first "01" byte, which marks the start of the VIN
		for (int spaces = 0; spaces <= OBD_bytes.length; spaces++) {
			try {
				if (spaces < OBD_bytes.length) {
					if(OBD_bytes[spaces].equals(("01")) && (OBD_bytes.length >= spaces + 1)) {
						vin_start = spaces;
						Log.d("MA", "VIN START FOUND");
						LogWriter.write_info("VIN START FOUND\n");
						break;
					}
				} else {
					Log.d("MA", "OUT OF VIN ROOM");
					LogWriter.write_info("OUT OF VIN ROOM\n"); 
					break;
				}
							
			} catch(Exception e){
				Log.d("MA", "VIN FAILED CALLED");
				LogWriter.write_info("VIN FAILED CALLED\n");
				break;
			}
			Log.d("MA", "VIN INCREMENT !!!!!!!!!!!!!!!!!!!!");
			LogWriter.write_info("VIN INCREMENT !!!!!!!!!!!!!!!!!!!!\n");
		}

		return fill_array(vin_start, OBD_bytes);
	}
	
	
	/**
	 * Starts at the token after vin_start and fills slots in order, so the result always has 17
	 * entries, with unfilled slots left as "0". A vin_start of 0 returns all "0"; this includes a
	 * "01" found at index 0. With the tokens above, "0:" is skipped, and 31 and 32 become "1" and
	 * "2" in slots 0 and 1.
	 */
	public static String[] fill_array(int vin_start, String[] OBD_bytes) {
		int array_i = 0;
		String[] VIN_Array = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		if (vin_start > 0) {
			int remaining_length = OBD_bytes.length - vin_start;
			for (int i = 1; i < remaining_length; i++) {
				try {				
					// Skip bytes that contain a colon
					if (OBD_bytes[vin_start + i].contains(":"))
						continue;
					
					VIN_Array[array_i] = ascii(OBD_bytes[vin_start+i]); 
					Log.d("MA", "VIN ARRAY CALLED" + VIN_Array[array_i]);
					array_i++;
				
				}catch(Exception e){
					// A token that is not hex makes parseInt throw, and an 18th accepted token
					// overruns the array. Both cases end here and return the slots filled so far,
					// without writing the log line below.
					Log.e("MA", "VIN FAILED Array Exception");
					return VIN_Array;
				}
			}
		}
		LogWriter.write_info(Arrays.toString(VIN_Array) + "\n");
		return VIN_Array;
	}


	/**
	 * Parses the trimmed token as hex and maps only codes 48-57 and 65-90 to digits and capital
	 * letters. Any other value, such as hex 20 (32), returns null, and fill_array stores that null
	 * as is.
	 */
	public static String ascii (String hex_char) {
		int hex_in_dec = Integer.parseInt(hex_char.trim(), 16);
		String s = null;
		switch (hex_in_dec) {
		
		case 65:
			s = "A";
			break;
		case 66:
			s = "B";
			break;
		case 67:
			s = "C";
			break;
		case 68:
			s = "D";
			break;
		case 69:
			s = "E";
			break;
		case 70:
			s = "F";
			break;
		case 71:
			s = "G";
			break;
		case 72:
			s = "H";
			break;
		case 73:
			s = "I";
			break;
		case 74:
			s = "J";
			break;
		case 75:
			s = "K";
			break;
		case 76:
			s = "L";
			break;
		case 77:
			s = "M";
			break;
		case 78:
			s = "N";
			break;
		case 79:
			s = "O";
			break;
		case 80:
			s = "P";
			break;
		case 81:
			s = "Q";
			break;
		case 82:
			s = "R";
			break;
		case 83:
			s = "S";
			break;
		case 84:
			s = "T";
			break;
		case 85:
			s = "U";
			break;
		case 86:
			s = "V";
			break;
		case 87:
			s = "W";
			break;
		case 88:
			s = "X";
			break;
		case 89:
			s = "Y";
			break;
		case 90:
			s = "Z";
			break;
		case 48:
			s = "0";
			break;
		case 49:
			s = "1";
			break;
		case 50:
			s = "2";
			break;
		case 51:
			s = "3";
			break;
		case 52:
			s = "4";
			break;
		case 53:
			s = "5";
			break;
		case 54:
			s = "6";
			break;
		case 55:
			s = "7";
			break;
		case 56:
			s = "8";
			break;
		case 57:
			s = "9";
			break;
		}
		return s;
	}
	
	/**
	 * Compares the whole string exactly, so lowercase letters or any string not listed give
	 * "Unknown".
	 */
	public static String VehicleMake (String v) {
		String VehicleMake = "Unknown";
		
		if (v.equals("1C")) {
			VehicleMake = "Chrysler";
		} else if (v.equals("1F")) {
			VehicleMake = "Ford";
		} else if (v.equals("1G")) {
			VehicleMake = "GM";
		} else if (v.equals("1H")) {
			VehicleMake = "Honda";
		} else if (v.equals("1N")) {
			VehicleMake = "Nissan";
		} else if (v.equals("4T")) {
			VehicleMake = "Toyota";
		} else if (v.equals("5T")) {
			VehicleMake = "Toyota";
		}

		return VehicleMake;
	}
	
	/**
	 * Maps one character to a year from 1996 to 2016, and an unlisted character returns 0. Letters
	 * and then digits follow one another, so "Y" is 2000 and "1" is 2001.
	 */
	public static int VehicleYear (String v) {
		int VehicleYear = 0;
		
		if (v.equals("T")) {
			VehicleYear = 1996;
		} else if (v.equals("V")) {
			VehicleYear = 1997;
		} else if (v.equals("W")) {
			VehicleYear = 1998;
		} else if (v.equals("X")) {
			VehicleYear = 1999;
		} else if (v.equals("Y")) {
			VehicleYear = 2000;
		} else if (v.equals("1")) {
			VehicleYear = 2001;
		} else if (v.equals("2")) {
			VehicleYear = 2002;
		} else if (v.equals("3")) {
			VehicleYear = 2003;
		} else if (v.equals("4")) {
			VehicleYear = 2004;
		} else if (v.equals("5")) {
			VehicleYear = 2005;
		} else if (v.equals("6")) {
			VehicleYear = 2006;
		} else if (v.equals("7")) {
			VehicleYear = 2007;
		} else if (v.equals("8")) {
			VehicleYear = 2008;
		} else if (v.equals("9")) {
			VehicleYear = 2009;
		} else if (v.equals("A")) {
			VehicleYear = 2010;
		} else if (v.equals("B")) {
			VehicleYear = 2011;
		} else if (v.equals("C")) {
			VehicleYear = 2012;
		} else if (v.equals("D")) {
			VehicleYear = 2013;
		} else if (v.equals("E")) {
			VehicleYear = 2014;
		} else if (v.equals("F")) {
			VehicleYear = 2015;
		} else if (v.equals("G")) {
			VehicleYear = 2016;
		}
		
		return VehicleYear;
	}
	
	
}
