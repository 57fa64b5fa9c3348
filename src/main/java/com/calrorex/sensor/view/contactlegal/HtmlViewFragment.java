/*
 * Shows a bundled HTML asset in a WebView: the caller names the file with setHtmlFile, and
 * onCreateView loads it from the app's assets folder.
 */
package com.calrorex.sensor.view.contactlegal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calrorex.sensor.R;

public class HtmlViewFragment extends Fragment {

    private WebView  webView;
    private String htmlFile;

    /**
     * Returns this so creation and setup can chain, as in new
     * HtmlViewFragment().setHtmlFile(name). It must run before the view is created, because
     * onCreateView reads the field at that point.
     */
    public HtmlViewFragment setHtmlFile(String file){
        this.htmlFile = file;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v= inflater.inflate(R.layout.fragment_html_view, container, false);

        webView = v.findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/"+htmlFile);

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the WebView reference once the view is destroyed, since the fragment can outlive
        // its view.
        webView = null;
    }
}
