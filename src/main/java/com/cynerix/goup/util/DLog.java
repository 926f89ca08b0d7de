/*
 * Accepts a tag and a message and discards both, so nothing is logged.
 */
package com.cynerix.goup.util;

public class DLog {
    public static void e(String TAG,String message){
    }
}
