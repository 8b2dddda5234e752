/*
 * Fetches a social sign-in address from the site's API and opens it in an embedded browser.
 * onCreate resets cookies through the helper, then requests /api/auth/social_data on the current
 * domain with XHR-style headers. The callback expects JSON carrying message.ok, stores that string
 * in the static URL and only then calls Web(). Web() sets up the WebView, keeps every navigation
 * inside it and loads URL. A failed request, an unusable reply or a main-frame load error each
 * shows a toast and finishes the activity.
 */
package com.pellato.filmix.Views.WebView;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;

public class Auth extends AppCompatActivity {
    WebView webView;
    /**
     * Written by the request callback before Web() runs, and read by Web() as the first page to
     * load; being static, it is shared by every instance of this activity.
     */
    private static String URL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        
        
        // The cookie reset runs before the request is built, so it is done by the time the API
        // call below goes out.
        IonReset.RemoveCookies(this);
        // Asynchronous: onCreate returns at once and the page only appears once the callback below
        // has run; the headers make the call look like an XHR made from the site's own origin.
        Ion.with( this )
                .load( String.format("%s/api/auth/social_data",
                        Domain.Get(this)) )
                .noCache()
                .addHeader( "Accept", "application/json, text/javascript, */*; q=0.01" )
                .addHeader( "Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2" )
                .addHeader( "Connection", "keep-alive" )
                .addHeader( "Content-Type", "application/x-www-form-urlencoded" )
                .addHeader( "Origin", "https://filmix.cc" )
                .addHeader( "Referer", "https://filmix.cc" )
                .addHeader( "User-Agent", AnyHelper.RNDUserAgent( this ) )
                .addHeader( "X-Requested-With", "XMLHttpRequest" )
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    // A non-null exception means the request itself failed, with no reply to
                    // parse.
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A reply that is not JSON, or lacks message.ok, shows a toast and the
                        // screen closes.
                        if(e==null){
                            String res=result.getResult();
                            try{
                                // The reply must look like {"message":{"ok":"..."}}; getJSONObject
                                // and getString throw if either key is missing, and that lands in
                                // the catch below.
                                JSONObject obj=new JSONObject(res);
                                obj=obj.getJSONObject("message");
                                URL=obj.getString("ok");
                                Log.e("u",URL);
                                // Web() must come after URL is set, because its last step loads
                                // URL.
                                Web();
                            }catch (Exception er){
                                Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }else{
                            // Transport-level failure: the screen shows a message and closes
                            // without loading anything.
                            Toast.makeText(Auth.this, "Авторизация через соц. сетей сломалась :(, сообщите пожалуйста разработчику на support@app.example", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });


    }




    private void Web(){
        // The view is looked up here rather than in onCreate, so it is only set up once a sign-in
        // address exists.
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page gets its user agent from the same helper that supplied the API request header.
        webView.getSettings().setUserAgentString(AnyHelper.RNDUserAgent(this));


        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every requested link or redirect is loaded into this same view with loadUrl, and
                // returning true stops the WebView from also handling it on its own.
                webView.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }


            // This overload fires for failed sub-resources too, not just the main page, so only
            // a main frame failure ends the whole sign-in screen.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

                super.onReceivedError(webView, webResourceRequest, webResourceError);
                if (webResourceRequest.isForMainFrame()) {
                    Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        // Starts the sign-in flow at the address taken from message.ok.
        webView.loadUrl(URL);

    }



    private void GetData(String ur){
        IonReset.RemoveCookies(this);
        Ion.with(this).load(ur)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e==null){
                            String h = result.getResult();
                            if(h.contains("<span class=\"information\">Провайдер отказал в авторизации!</span>")){
                                Toast.makeText(Auth.this, R.string.social_auth_err_2, Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            Log.e("res",h);

                            String cooki = result.getHeaders().getHeaders().toString();
                            Log.e("cookies",cooki);
                        }else{
                            Toast.makeText(Auth.this, R.string.social_auth_error_1, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });


    }

}
