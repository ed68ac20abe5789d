package com.nortafen.m2m;

public final class R {
    public static final class anim {
        public static final int slide_down = 0x7f040008;
        public static final int slide_up = 0x7f040009;
    }
    public static final class drawable {
        public static final int close_8 = 0x7f020068;
        public static final int ic_launcher = 0x7f0200d2;
    }
    public static final class raw {
        public static final int two = 0x7f060002;
    }
    public static final class string {
        public static final int app_name = 0x7f07004b;
    }
    public static final class style {
        /**
        		Base application theme, dependent on API level. This theme is replaced
        		by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    	
                Theme customizations available in newer API levels can go in
                res/values-vXX/styles.xml, while customizations related to
            	backward-compatibility can go here.
            

        		All customizations that are NOT specific to a particular API-level can go here.
            	
         */
        public static final int AppBaseTheme = 0x7f0a0002;
        /** Application theme.
        		All customizations that are NOT specific to a particular API-level can go in here.
    	
         */
        public static final int AppTheme = 0x7f0a004e;
    }
}
