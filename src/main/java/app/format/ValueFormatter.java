/*
 * Turns raw values into display text: grouped numbers with a chosen number of decimals, signed
 * values with suffixes, counts shortened with K or M, and dates and times reshaped from compact
 * digit strings. Most methods parse obj.toString() with Double.parseDouble and return an empty or
 * caller-given string for zero. When parsing fails they fall back to the raw text, while the toX
 * converters return 0 instead. Only resolveCode reads shared AppSession state.
 */
package app.format;

import android.annotation.SuppressLint;

import app.auth.AppSession;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ValueFormatter {
	/**
	 * A numeric code is shown with two decimals, but zero formats to "" and falls through. When
	 * origin is positive, AppSession.tradeModeIndex then picks a label: 1 gives "ATO"; 2 gives
	 * "ATO" when lastErrorMessage is "P" or "O", and "ATC" otherwise. Example: code "0", origin 5
	 * and mode 1 return "ATO". Any exception, such as a null code, yields "".
	 */
	public static String resolveCode(String code, long origin) {
		String strCode = "";
		
		try {
			if (isNumeric(code)) {
				strCode = formatNumber(code);
			}
			
			if (strCode.length() == 0) {
				if (origin > 0) {
					switch (AppSession.tradeModeIndex) {
						case 0:
							break;
						case 1:
							strCode = "ATO";
							break;
						case 2:
							strCode = ((AppSession.lastErrorMessage.equals("P") || AppSession.lastErrorMessage.equals("O")) ? "ATO" : "ATC");
							break;
						default:
							break;
					}
				}
			}
		}
		catch(Exception ex) {
			strCode = "";
		}		
		
		return strCode;
	}
	
	/**
	 * Reads the first eight characters as year, month and day and returns "day Mon year". An
	 * unknown month leaves the name empty, with two spaces in its place. Input shorter than eight
	 * characters throws inside the try, is logged, and returns "".
	 */
	public static String toDisplayDate(String t1038) {
		String formatted = "";
		String month = "";
				
		try {
			String year  = t1038.substring(0, 4);
			month = t1038.substring(4, 6);
			String day = t1038.substring(6, 8);
				  
			switch (month) {
				case "01":
					month = "Jan";
					break;
				case "02":
					month = "Feb";
					break;
				case "03":
					month = "Mar";
					break;
				case "04":
					month = "Apr";
					break;
				case "05":
					month = "May";
					break;
				case "06":
					month = "Jun";
					break;
				case "07":
					month = "Jul";
					break;
				case "08":
					month = "Aug";
					break;
				case "09":
					month = "Sep";
					break;
				case "10":
					month = "Oct";
					break;
				case "11":
					month = "Nov";
					break;
				case "12":
					month = "Dec";
					break;
				default:
					month = "";
					break;
			}
			
			formatted = day + " " + month + " " + year;
		}
		catch (Exception ex) {
			AppSession.logError("GetDateFormat", ex);
		}
		
		return formatted;
	}
	
	/**
	 * By length: 4 gives HH:mm, 6 gives HH:mm:ss (5 is Hmmss, read with a leading zero), and 8
	 * without ':' turns yyyyMMdd into dd/MM/yyyy. Others come back unchanged.
	 */
	public static String formatTime(String t30) {
		String tt = t30;
		
		switch(t30.length()) {
			case 4:
				tt = t30.substring(0, 2) + ":" + t30.substring(2, 4);
				break;
			// No break here: after padding, the case 6 code formats it, so "93015" becomes
			// "09:30:15".
			case 5:
				t30 = "0" + t30;
			case 6:
				tt = t30.substring(0, 2) + ":" + t30.substring(2, 4) + ":" + t30.substring(4, 6);
				break;
			case 8:
				if (t30.contains(":") == false)
					tt = t30.substring(6, 8) + "/" + t30.substring(4, 6) + "/" + t30.substring(0, 4);
				break;
			default:
				break;
		}
		
		return tt;
	}
	
	public static boolean isNumeric(String str) {
	    // The outer + lets signed numbers run together, so "5-3" and "1.5+2" also match; a leading
	    // '.' or an exponent does not.
	    return str.matches("(([-+])?[0-9]+(\\.[0-9]+)?)+");
	}
	
    @SuppressLint("SimpleDateFormat")
	public static boolean isTimeString(Object obj) {
		boolean status = true;
		// The format is lenient by default, and parse reads only from the start of the text, so
		// trailing characters are ignored. A null obj throws NullPointerException rather than
		// returning false.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		
		try {
			sdf.parse(obj.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			status = false;
		}
		
		return status;
	}
	
	public static String formatNumber(Object obj) {
		return formatNumber(obj, 2, "");
	}

	public static String formatNumber(Object obj, int type) {
		return formatNumber(obj, type, "");
	}
	
	public static String formatNumber(Object obj, int type, Object nullText) {
		String ret = obj.toString();
		double value;
		
		try {
			value = Double.parseDouble(obj.toString());
			// Zero or infinity gives nullText.
			if (Double.isInfinite(value) || value == 0)
				ret = nullText.toString();
			else if (value == (long) Double.parseDouble(obj.toString()))
				ret = new DecimalFormat("#,##0").format(value);
			else {
				// A type from 1 to 5 sets the number of decimal places, rounded in DecimalFormat's
				// default half-even mode; "1234.5" with type 2 gives "1,234.50". Any other type
				// rounds to a whole number.
				if (type == 1)
					ret = new DecimalFormat("#,##0.0").format(value);
				else if (type == 2)
					ret = new DecimalFormat("#,##0.00").format(value);
				else if (type == 3)
					ret = new DecimalFormat("#,##0.000").format(value);
				else if (type == 4)
					ret = new DecimalFormat("#,##0.0000").format(value);
				else if (type == 5)
					ret = new DecimalFormat("#,##0.00000").format(value);
				else
					ret = new DecimalFormat("#,##0").format(value);
			}
		}
		catch(Exception ex) {		
		}

		return ret;
	}
	
	public static String formatWithSuffix(Object obj, String suffix) {
		return formatSignedWithSuffixDigits(obj, false, suffix, 2);
	}
	
	public static String formatSignedWithSuffix(Object obj, boolean sign, String suffix) {
		return formatSignedWithSuffixDigits(obj, sign, suffix, 2);
	}

	/**
	 * Zero or infinity gives "" with no suffix. Example: ("3.5", true, "%", 2) formats "3.50",
	 * appends "%", and adds '+' because the value is positive, giving "+3.50%". Unparseable input
	 * comes back unchanged, without the suffix.
	 */
	public static String formatSignedWithSuffixDigits(Object obj, boolean sign, String suffix, int numDigits) {
		double value;
		String ret = "";
		String strValue = formatNumber(obj, numDigits, "");
        
		try {
			value = Double.parseDouble(obj.toString());
			if (Double.isInfinite(value) == false && value != 0) {			
				ret = strValue;
			}
			
			if (ret.length() > 0) {
				ret += suffix;
				value = Double.parseDouble(obj.toString());
				if (sign == true && value > 0) {
					ret = "+" + ret;
				}
			}
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}	
	
	public static float roundTo(float value, int decimal) {
	    if (decimal < 0)
	      throw new IllegalArgumentException();
	    
	    // Example: 3.14159f with decimal 2 scales to 314.159, rounds to 314 and divides back to
	    // 3.14. Math.round on a float returns an int, so the scaled value must fit in int range.
	    long factor = (long) Math.pow(10, decimal);
	    value = value * factor;
	    
	    long tmp = Math.round(value);
	    
	    return (float) tmp / factor;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String toTwentyFourHour(String originalTime) {
		// Three forms are handled. "" is returned as is, and six characters "HHmmss" gain colons.
		// Longer text is cut from two characters before the first ':' and loses AM/PM, with 12
		// added to PM hours below 12. Example: "Mon 3:05:00 PM" is cut to "3:05:00 PM", then 3 +
		// 12 gives "15:05:00". Other lengths come back trimmed.
		String retValue = originalTime.trim();
		
		if (originalTime.equals("")) {
			return retValue;
		}
		else if (retValue.length() == 6) {
			return retValue.substring(0, 2) + ":" + retValue.substring(2, 4) + ":" + retValue.substring(4, 6);
		}
		else if (originalTime.length() > 6) {
			int index = retValue.indexOf(":"); 
			index = Math.max(index - 2, 0);
			retValue = originalTime.substring(index).trim();
		
			if (retValue.contains("AM")) { 
				retValue = retValue.replace(" AM", ""); 
			} 
			else if (retValue.contains("PM")) { 
				String strTime = retValue.replace(" PM", ""); 
				int i = Integer.parseInt(strTime.substring(0, strTime.indexOf(":")));
				if (i < 12) i += 12;
				
				retValue = i + strTime.substring(strTime.indexOf(":"));
			}
			
			return retValue;
		}
		
		return retValue;
	}
	
	/**
	 * Zero gives "". When blank is true the value becomes a grouped whole number; otherwise the
	 * raw text is kept.
	 */
	public static String formatAmount(Object obj, boolean blank) {
		double value;
		String ret = "";
		
		try {
			value = Double.parseDouble(obj.toString());
			
			if (value == 0)
				ret = "";
			else if (blank == true)
				ret = new DecimalFormat("#,##0").format(value);
			else
				ret = obj.toString();
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}
	
	/**
	 * Non-zero values round to a whole number, grouped only when blank is true, so 1234.6 gives
	 * "1,235" or "1235".
	 */
	public static String formatDecimal(Object obj, boolean blank, String emptyValue) {
		double value;
		String ret = emptyValue;
		
		try {
			value = Double.parseDouble(obj.toString());
			
			if (value != 0) {
				if (blank == true)
					ret = new DecimalFormat("#,##0").format(value);
				else
					ret = new DecimalFormat("0").format(value);
			}
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}
	
	/**
	 * decimal is the most digits shown before switching to thousands. Example: 123456 with decimal
	 * 4 has six digits, so it becomes 123.456 and then "123K". A minus sign counts toward the
	 * length.
	 */
	public static String formatKiloCount(Object obj, boolean blank, int decimal) {
		double value;
		String ret = "";
		
		try {
			value = Double.parseDouble(obj.toString());
			
			if (value == 0)
				ret = "";
			else {
				boolean mega = false;

				if (new DecimalFormat("###0").format(value).length() > decimal) {
					value = value / 1000;
					mega = true;
				}
				
				if (blank == true)
					ret = new DecimalFormat("#,##0").format(value);
				else
					ret = new DecimalFormat("###0").format(value);
				
				if (mega)
					ret = ret + "K";
			}
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}
	
	/**
	 * Picks the unit by the length of the raw text, not by the value: more than seven characters
	 * divides by a million, more than four by a thousand. Example: "12345678" gives "12M" and
	 * "12345" gives "12K". Signs and decimal points count toward the length.
	 */
	public static String formatCompactCount(Object obj, boolean blank) {
		double value;
		String ret = "";
		
		try {
			value = Double.parseDouble(obj.toString());
			
			if (value == 0)
				ret = "";
			else {
				boolean mega = false, kilo = false;
				
				if (obj.toString().length() > 7) {
					value = value / 1000000;
					mega = true;
				}
				else if (obj.toString().length() > 4) {
					value = value / 1000;
					kilo = true;
				}
				
				if (blank == true)
					ret = new DecimalFormat("#,##0").format(value);
				else
					ret = new DecimalFormat("###0").format(value);
				
				if (mega)
					ret = ret + "M";
				else if (kilo)
					ret = ret + "K";
			}
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}
	
	/**
	 * Works like formatKiloCount, but divides by a million and appends "M" once the whole-number
	 * text has more than decimal digits.
	 */
	public static String formatMegaCount(Object obj, boolean blank, int decimal) {
		double value;
		String ret = "";
		
		try {
			value = Double.parseDouble(obj.toString());
			
			if (value == 0)
				ret = "";
			else {
				boolean mega = false;

				if (new DecimalFormat("###0").format(value).length() > decimal) {
					value = value / 1000000;
					mega = true;
				}
				
				if (blank == true)
					ret = new DecimalFormat("#,##0").format(value);
				else
					ret = new DecimalFormat("###0").format(value);
				
				if (mega)
					ret = ret + "M";
			}
		}
		catch(Exception ex) {
			ret = obj.toString();
		}
		
		return ret;
	}
	
	/**
	 * Thresholds compare the value itself: 250000 gives "250K", 99999 stays "99,999", and negative
	 * values are never shortened. Zero returns emptyValue.
	 */
	public static String formatCompact(Object obj, String emptyValue) {
	    String ret = emptyValue;
	    double value;
	    
	    try {
	    	value = Double.parseDouble(obj.toString());
		    
		    if (value != 0) {
		      if (value >= 100000000) {
		        value = value / 1000000;
		        ret = new DecimalFormat("#,##0").format(value) + "M";
		      }
		      else if (value >= 100000) {
		        value = value / 1000;
		        ret = new DecimalFormat("#,##0").format(value) + "K";
		      }
		      else
		        ret = new DecimalFormat("#,##0").format(value);
		    }
	    }
	    catch(Exception ex) {
	    	ret = obj.toString();
	    }
	    
	    return ret;
	}
	
	/**
	 * Each converter below returns 0 instead of throwing on unparseable or null input.
	 */
	public static double toDouble(Object obj) {
		double ret = 0;
		
		try {
			ret = Double.parseDouble(obj.toString());
		}
		catch(Exception ex) {			
		}
		
		return ret;
	}
	
	public static float toFloat(Object obj) {
		float ret = 0;
		
		try {
			ret = Float.parseFloat(obj.toString());
		}
		catch(Exception ex) {		
		}
		
		return ret;
	}

	public static int toInt(Object obj) {
		int ret = 0;
				
		try {
			// This is a strict integer parse, so "12.5" gives 0.
			ret = Integer.parseInt(obj.toString());
		}
		catch(Exception ex) {
		}
		
		return ret;
	}
	
	public static long toLong(Object obj) {
		long ret = 0;
				
		try {
			// Parses through a double, so "12.9" truncates to 12 and values beyond 2^53 lose
			// precision.
			ret = (long) Double.valueOf(obj.toString()).longValue();
		}
		catch(Exception ex) {
		}
		
		return ret;
	}
}
