/*
 * Unchecked exception the loyalty API throws on 401, so callers need not declare it.
 */
package com.galtarel.android.api;

public class TokenNotValidException extends RuntimeException {
	
	public TokenNotValidException(String response){
		super(response);
	}
	
	public TokenNotValidException(){
		super();
	}

}
