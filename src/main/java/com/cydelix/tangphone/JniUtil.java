/*
 * Forwards a JSON push message to native code, printing any Exception instead of propagating it.
 */
package com.cydelix.tangphone;

public class JniUtil {
	
	private static native void callNativeProcessPush(String jsonMessage);
	
    public static void sendMessage2c(String jsonMessage){
    	try
    	{
    		callNativeProcessPush(jsonMessage);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}

    }
}
