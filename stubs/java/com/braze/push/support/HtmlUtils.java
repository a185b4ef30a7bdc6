// Stand-in for Braze's SDK: a push text rendered as HTML when the configuration asks for it.
package com.braze.push.support;

import androidx.core.text.HtmlCompat;

import com.braze.configuration.BrazeConfigurationProvider;

public class HtmlUtils {
    public static CharSequence getHtmlSpannedTextIfEnabled(BrazeConfigurationProvider provider, String text) {
        if (text == null || !provider.config.pushHtmlRenderingEnabled)
            return text;
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
