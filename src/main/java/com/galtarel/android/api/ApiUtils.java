/*
 * Holds the API base URLs and derives the auth value that requests send: an MD5 digest of a fixed
 * prefix, the parameter values in list order, and a fixed salt.
 */
package com.galtarel.android.api;

import com.galtarel.android.utils.Md5Generator;

import java.util.List;

public class ApiUtils {
	
	public static final String PRODUCTIONENDPOINT = "https://api.shopflyers.example/api";
	public static final String SANDBOXENDPOINT = "https://sandbox.shopflyers.example/api";
	public static final String LOCALENDPOINT = "http://192.168.0.101:3000/api";
	
	public static String generateAuthKey(List<String> parameters){
		String ret = "my";
		for (String param : parameters) {
			ret += param;
		}
		ret += "AUTH_SALT_PLACEHOLDER"; //salt
		return Md5Generator.md5(ret);
	}

}
