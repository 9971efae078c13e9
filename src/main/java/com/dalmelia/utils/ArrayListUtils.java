package com.dalmelia.utils;

import java.util.ArrayList;
import java.util.Arrays;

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
		// split takes a regex and drops trailing empty strings.
		return new ArrayList<String>(Arrays.asList(lString.split(lDelimiter)));
	}
}
