/*
 * Shows a page in a WebView that fills the screen, with the activity title following the page
 * title. Callers start it with the page address as the intent data. The static helpers choose an
 * English or Chinese asset page through AppConfig.isLocalChinese and then launch the activity.
 */
package com.norvarix.pcsx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class HelpActivity extends Activity {

    private static String BIOS_HELP_URI_EN = "file:///android_asset/bios_help_en.html";
    private static String BIOS_HELP_URI_CN = "file:///android_asset/bios_help_cn.html";
    
    private static String FIRST_RUN_HELP_URI_EN = "file:///android_asset/first_run_en.html";
    private static String FIRST_RUN_HELP_URI_CN = "file:///android_asset/first_run_cn.html";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView browser = new WebView(this);

        // The window title is replaced whenever the loaded page reports its title.
        browser.setWebChromeClient(new WebChromeClient() {
            
            public void onReceivedTitle(WebView view, String title) {

                setTitle(title);
            }
        });

        setContentView(browser);
        
        // The launching intent must carry data. Each static launcher sets it with setData; without
        // it, getData returns null and this line fails.
        browser.loadUrl(getIntent().getData().toString());
    }
    
    public static void showWebPage(Context ctx, String url) {
        
        ctx.startActivity(new Intent(ctx, HelpActivity.class).setData(Uri.parse(url)));
    }

    public static void showBiosHelp(Context ctx) {
        
        String url = BIOS_HELP_URI_EN;
        
        // The Chinese page is chosen only when the resource locale counts as Chinese. Otherwise
        // the English page stays selected.
        if (AppConfig.isLocalChinese(ctx)) {
            url = BIOS_HELP_URI_CN;
        }
        
        ctx.startActivity(new Intent(ctx, HelpActivity.class).setData(Uri.parse(url)));
    }
    
    public static void showFirstRunHelp(Context ctx) {
        
        String url = FIRST_RUN_HELP_URI_EN;
        
        if (AppConfig.isLocalChinese(ctx)) {
            url = FIRST_RUN_HELP_URI_CN;
        }
        
        ctx.startActivity(new Intent(ctx, HelpActivity.class).setData(Uri.parse(url)));
    }
}
