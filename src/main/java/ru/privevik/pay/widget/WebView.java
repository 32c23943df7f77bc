/*
 * Platform WebView subclass that adds nothing but the constructor layout inflation calls.
 */
package ru.privevik.pay.widget;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    public WebView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
