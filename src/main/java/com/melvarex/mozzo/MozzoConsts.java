/*
 * Holds settings shared across the library: diagnostic codes 1010 to 1021, storage paths, layout
 * and view resource ids, feature switches and service keys. Only the int codes are final. Every
 * other field is a plain static, so any code can reassign it at runtime, and every reader sees the
 * latest value. The resource ids start at -1 or 0, so they hold no real resource until something
 * assigns them.
 */
package com.melvarex.mozzo;

public class MozzoConsts {

    public final static int DIAG_NOT_ENOUGH_SPACE_MZ = 1010;
    public final static int DIAG_ERROR_DL_MZ = 1011;
    public final static int NO_LOGIN = 1012;
    public final static int NO_PWD     = 1013;
    public final static int BAD_LOGIN   = 1014;
    public final static int SERVER_DOWN  = 1015;
    public final static int NO_CONNEXION  = 1016;
    public final static int DIAG_VIDEO_ERROR = 1017;
    public final static int ERROR_INIT_MAG = 1018;
    public final static int DIAG_SERVER_BAD_DATA =  1019;
    public final static int ERROR_LOADING_IA = 1020;
    public final static int DIAG_ERROR_LOAD_MZ = 1021;
    
    public static String FLURRY_APP_KEY = "";
    
    public static int RES_DRAW_CLOSE        = -1;
    public static int RES_DRAW_BACKGROUND   = -1;
    public static int RES_DRAW_PAGECOUNT    = -1;
    
    public static boolean FILTER_BITMAP = true;
    
    public static String kewegoKey = "";
    /**
     * Address of the Kewego API that gives the stream of a Kewego video.
     */
    public static String kewegoApiURL = "http://api.kewego.com";
    public static boolean FILTER_BITMAP_DEFAULT = true;

    /**
     * MozzoFileProxy appends this to the external storage path when overloadedDir is null or
     * empty. It therefore keeps its leading slash, as in "<storage>/Android/data/...".
     */
    public static String MOZZO_DIR = "/Android/data/com.melvarex.mozzo/Mozzo";
    public static String MOZZO_OLD_DIR = "/Mozzo";

    // resources id
    public static int RES_LAYOUT_MOZZOREADER = -1;

    public static int RES_ID_PAGE_BUTTON = -1;
    
    public static int RES_ID_READER_CONTROLLER = -1;

    public static int RES_ID_PAGE_BAR = -1;

    public static int RES_ID_CURRENT_PAGE_LABEL = -1;

    public static int RES_ID_PAGE_NAV_BAR = -1;

    // is the application used as a powerpoint

    public static boolean POWERPOINT_MODE = false;

    public static boolean ENABLE_FLURRY = true;
    
    // XiTi configuration
    public static String XiTiSubDomain_Android  = "";
    public static String XiTiSiteID_Android     = "";
    public static String XiTiSubDomain_Amazon   = "";
    public static String XiTiSiteID_Amazon      = "";
    public static boolean XITI_IS_ACTIVATED = false;


    /**
     * These have no initializer, so they stay 0 until assigned, unlike the -1 ids above.
     */
    public static int RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT;
    
    public static int RES_ID_FULLSCREEN_WEBVIEW;
    public static int RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON;
    public static int RES_ID_FULLSCREEN_WEBVIEW_LOADER;
}
