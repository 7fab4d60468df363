/*
 * Holds one advertisement search result as public String fields, each starting as null until
 * something assigns it. Alongside the fields sit upper-case constants whose string values equal
 * their own names, one for each field, so the two lists pair up by name.
 */
package com.zalvedor.costperlib.asynctask;

public class SearchResultData {
	/**
	 * Each constant's value is its own name spelled in upper case, such as "TITLE" for the title
	 * field.
	 */
	public static final String RNUM="RNUM";
    public static final String IDX="IDX";
    public static final String STRDATE="STRDATE";
    public static final String ENDDATE="ENDDATE";
    public static final String TITLE="TITLE";
    public static final String DESCRIPT="DESCRIPT";
    public static final String TYPE="TYPE";
    public static final String APP="APP";
    public static final String PACKAGE="PACKAGE";
    public static final String GOAL="GOAL";
    public static final String MODDATE="MODDATE";
    public static final String ACID="ACID";
    public static final String AMOUNT="AMOUNT";
    public static final String URL="URL";
    public static final String CLICK="CLICK";
    public static final String EXPOSE="EXPOSE";
    public static final String PIC1="PIC1";
    public static final String PIC2="PIC2";
    public static final String PIC3="PIC3";
    public static final String PIC4="PIC4";
    public static final String PIC5="PIC5";
    public static final String THUMB="THUMB";
    public static final String USED="USED";
	public static final String REGDATE="REGDATE";


    /**
     * Every value is kept as a String, including counts and dates, so callers must parse them and
     * handle null for any field never set.
     */
    public String rnum=null;
    public String app=null;
    public String moddate=null;
    public String idx=null;
    public String descript=null;
    /**
     * Named package_name because package is a Java keyword; it pairs with the PACKAGE constant.
     */
    public String package_name=null;
    public String click=null;
    public String pic1=null;
    public String pic2=null;
    public String pic3=null;
    public String pic4=null;
    public String pic5=null;
    public String used=null;
    public String type=null;
    public String url=null;
    public String goal=null;
    public String amount=null;
    public String title=null;
    public String acid=null;
    public String expose=null;
	public String regdate=null;
    public String enddate=null;
    public String thumb=null;
    public String strdate=null;

}
