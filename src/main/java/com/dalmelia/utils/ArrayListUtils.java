package com.dalmelia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ArrayListUtils {
	
	public static String ArrayListToString(ArrayList<String> lData, String lDelimiter){
		String lResult = "";
		for(String s : lData){
			// Every item keeps its delimiter, the last one a trailing one: ["a","","b"] with ","
			// gives "a,,b,".
			s+=lDelimiter;
			lResult += s;
		}
		return lResult;
	}
	
	public static ArrayList<String> StringToArrayList(String lString, String lDelimiter){
		// The delimiter is quoted, so it is matched literally; split drops trailing empty strings.
		return new ArrayList<String>(Arrays.asList(lString.split(Pattern.quote(lDelimiter))));
	}
}
