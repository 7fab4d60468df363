package com.ralbetro.copier_lib.core;

import android.util.Log;

import java.util.Arrays;

/**
 * Debug log class
 *
 */
public class cLog {

    /**
     * 기본 태그로 로그 정보를 표시합니다.
     */
    public static final String LOG_TAG = "TIALOCK";
    /**
     * cLog 사용여부
     */
    public static final boolean DEBUGLOG = true;

    /**
     * 오류메시지 전달용
     * @param tag 태그
     * @param msg 메시지
     */
    public static void e(String tag, String msg){
        // DEBUGLOG is a compile-time constant, so setting it to false removes all of these calls.
        if( DEBUGLOG ){
            Log.e(tag, msg);    
        }
    }
    
    /**
     * 오류메시지 전달용
     * @param msg Array메시지 배열값 표시용
     */
    public static void e(String tag, String[] msg){
        if( DEBUGLOG ){
            Log.e(tag, Arrays.toString(msg));    
        }
    }
    
    /**
     * 오류메시지 전달용
     * @param msg 메시지
     */
    public static void e(String msg){
        if( DEBUGLOG ){
            Log.e(LOG_TAG, msg);    
        }
    }
    
    /**
     * 오류메시지 전달용
     * @param msg Array메시지 배열값 표시용
     */
    public static void e(String[] msg){
        if( DEBUGLOG ){
            Log.e(LOG_TAG, Arrays.toString(msg));    
        }
    }
}
