package com.ralbetro.tialock.extra.core;

public final class R {
	public static final class string {
		public static final int app_name=0x7f080023;
	}
	
	public static final class style {
        public static final int AppBaseTheme=0x7f070005;
        public static final int AppTheme=0x7f070006;
	}	
}
