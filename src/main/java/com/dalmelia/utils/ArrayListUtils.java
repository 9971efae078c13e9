package com.dalmelia.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayListUtils {
	
	public static String ArrayListToString(ArrayList<String> lData, String lDelimiter){
		String lResult = "";
		for(String s : lData){
			// Empty items get no delimiter and vanish, and a non-empty last item keeps a trailing
			// one: ["a","","b"] with "," gives "a,b,".
			if(s.length() > 0) s+=lDelimiter;
			lResult += s;
		}
		return lResult;
	}
	
	public static ArrayList<String> StringToArrayList(String lString, String lDelimiter){
		// split takes a regex and drops trailing empty strings.
		return ((new ArrayList<String>(Arrays.asList(lString.split(lDelimiter)))));
	}
}
