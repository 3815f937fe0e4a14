/*
 * Holds app-wide constants: feature switches, ad identifiers, interval values, ROM file extensions
 * and help, donation and social page addresses. It also has static helpers that choose a localized
 * help or social page from the device locale and open a page in a browser. getHelpUri and
 * getTwitterUri both decide through isLocalChinese, and getHelpUri also checks cheatMM. Because
 * cheatMM returns false, only the two help pages without the MM suffix can be chosen. Nothing is
 * kept besides the constants.
 */
package com.norvarix.pcsx;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConfig {

    // primary game engine in this app.
    public static final String EMULATOR_ENGINE = "tigerpcsx";
    
    public static final String APP_NAME = "TigerPcsx";
    
    public static final boolean GAME_SHARK_ENABLED = false;
    public static final String GAME_SHARK_URL = "http://www.gamegenie.com/cheats/gba/index.html";
    
    public static final boolean GAME_RESET_ENABLED = false;
    
    /**
     * The item name in the donation link is built from APP_NAME when the class loads, so renaming
     * the app also changes this link.
     */
    public static final String URL_DONATION = "https://www.paypal.com/cgi-bin/webscr?" +
            "cmd=_xclick&business=sampleuser@example.com&no_shipping=0&item_name=" +
            AppConfig.APP_NAME + "&no_note=0&tax=0&currency_code=USD&bn=PP-DonationsBF&charset=UTF-8";

    public static final String AUTHOR = "Sample Author";
    
    public static final String MM_AD_ID = "YOUR_MM_AD_ID";
    public static final String YOUMI_AD_CODE = "YOUR_YOUMI_AD_CODE";
    public static final String YOUMI_AD_ID = "YOUR_YOUMI_AD_ID";  
    
    public static final String GOOGLE_ADMOB_AD_ID = "YOUR_ADMOB_AD_ID";
    public static final boolean HOUSE_AD_ENABLED = true;
    public static final boolean YOUMI_ENABLED = true;
    public static final boolean MillennialMedia_ENABLED = true;
    public static final boolean ADMOB_ENABLED = true;

    public static final boolean NATIVE_ENGINE_ACCEPT_ROM = true;
    
    public static final boolean AD_HELP_ON_START = false;
    
    public static final int AD_SHOW_INTERVAL = 3;
    
    public static final int AD_REFRESH_INTERVAL = 30;
    
    public static final int AD_SHOW_TIMEOUT = 8;
    
    public static final String VERSION = "1.0.5";
    public static final String RELEASE_DATE = "2011-06-20";
    public static final String EMAIL = "sampleuser@example.com";
    
    public static final boolean RELEASE = true;
    public static final boolean MM_RELEASE = false;
    
    public static final boolean EMULATOR_ROM_APP_READY_IN_MARKET = false;
    
    public static final String[] ROM_FILTERS = new String[] {".pbp", ".iso", ".z", ".znx", ".bin"};
    private static final String HELP_URI = "file:///android_asset/faq.html";
    private static final String HELP_URI_CN = "file:///android_asset/faq_cn.html";
    private static final String HELP_URI_MM = "file:///android_asset/faq_mm.html";
    private static final String HELP_URI_CN_MM = "file:///android_asset/faq_cn_mm.html";
    
    public static final String MY_TWITTER_PAGE_EN = "http://www.twitter.com/sampleuser";
    public static final String MY_TWITTER_PAGE_CN = "http://t.sina.com.cn/1000000000";
    
    public static final String FLURRY_ID = "YOUR_FLURRY_ID";
    
    private static final String LOG_TAG = "AppConfig";
    
    /**
     * Formats the current moment with the pattern from DATE_FORMAT, using the default time zone: a
     * four-digit year, then a two-digit month and a two-digit day, joined by hyphens.
     */
    public static String TODAY() {    
        return DATE_FORMAT().format(new Date());
    }
    
    /**
     * A new formatter is created on each call, so callers never share one. SimpleDateFormat
     * instances are not safe to use from several threads at once.
     */
    public static SimpleDateFormat DATE_FORMAT() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
    
    /**
     * A null context returns false, so callers fall back to the English pages. The locale of the
     * resource configuration is Chinese when its country is China, or its language is Chinese and
     * it has no country.
     */
    public static boolean isLocalChinese(Context ctx) {
        
        if (ctx == null) {
            return false;
        }
        
        // Locale.CHINESE has an empty country. So zh_CN passes the second test and plain zh passes
        // the first. en_CN also passes, through its country. zh_TW fails both tests.
        Locale locale = ctx.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return (country.equals(Locale.CHINESE.getCountry()) && locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
                || country.equals(Locale.CHINA.getCountry());
    }
    
    public static Uri getHelpUri(Context ctx) {
        
        if (isLocalChinese(ctx)) {
            // Since cheatMM returns false, a Chinese locale gets the plain Chinese FAQ asset.
            return cheatMM() ? Uri.parse(HELP_URI_CN_MM) : Uri.parse(HELP_URI_CN); 
        }
        
        return cheatMM() ? Uri.parse(HELP_URI_MM) : Uri.parse(HELP_URI);
    }
    
    public static Uri getTwitterUri(Context ctx) {
        
        return isLocalChinese(ctx) ? Uri.parse(MY_TWITTER_PAGE_CN) : Uri.parse(MY_TWITTER_PAGE_EN);
    }
    
    public static void showPageInBrowser(Context ctx, Uri uri) {
        
        // The intent is passed to ctx without any added flags. If no installed app can view the
        // URI, startActivity throws ActivityNotFoundException, which is not caught here.
        Intent watch = new Intent(Intent.ACTION_VIEW, uri);
        ctx.startActivity(watch);
    }
    
    /**
     * Always returns false. When true, getHelpUri would choose the MM variants of the help pages.
     */
    public static boolean cheatMM() {
        return false;
    }
}
