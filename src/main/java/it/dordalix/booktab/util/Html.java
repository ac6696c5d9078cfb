package it.dordalix.booktab.util;

import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * android.text.Html.fromHtml per tutte le versioni di Android, anche con il testo ingrandito.
 */
public class Html {

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source) {
		// FROM_HTML_MODE_LEGACY matches the old one-argument parsing, so output is the same across
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
		}
		return android.text.Html.fromHtml(source);
	}

	/**
	 * Come fromHtml, con tutto il testo scalato di scale (1 lascia la dimensione normale).
	 */
	public static Spanned fromHtml(String source, float scale) {
		SpannableStringBuilder text = new SpannableStringBuilder(fromHtml(source));
		// INCLUSIVE_INCLUSIVE lets text added later at either end take the scale too. For example,
		// 1.5 draws text at one and a half times its size.
		text.setSpan(new RelativeSizeSpan(scale), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return text;
	}
}
