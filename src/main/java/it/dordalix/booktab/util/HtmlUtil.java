package it.dordalix.booktab.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trasforma un nodo XML con markup HTML (testi QTI) in testo formattato. Un TagHandler può
 * gestire da sé alcuni elementi; gli altri hanno la resa HTML di base.
 */
public class HtmlUtil {

	public interface TagHandler {
		/**
		 * Vero se il nodo è stato gestito, e quindi aggiunto a out, dal tag handler.
		 */
		boolean handleTag(SpannableStringBuilder out, Node node, HtmlUtil htmlUtil);
	}

	/**
	 * Group 1 is the text up to and including src=", group 2 the address and group 3 the closing
	 * quote. Only double-quoted src values match.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*\\ssrc=\")([^\"]*)(\")", Pattern.CASE_INSENSITIVE);

	private TagHandler mTagHandler;

	/**
	 * Vero dopo la fine di un paragrafo: il contenuto che segue va a capo.
	 */
	private boolean mPendingNewline;

	public void setTagHandler(TagHandler tagHandler) {
		mTagHandler = tagHandler;
	}

	/**
	 * Testo formattato dei figli del nodo.
	 */
	public SpannableStringBuilder getSpan(Node node) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		// Reset so a break left pending by an earlier call does not start this text with a
		// newline.
		mPendingNewline = false;
		deepParse(out, node);
		return out;
	}

	/**
	 * Aggiunge a out il testo formattato dei figli del nodo.
	 */
	public void deepParse(SpannableStringBuilder out, Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					appendText(out, child.getNodeValue());
					break;
				case Node.ELEMENT_NODE:
					parseElement(out, child);
					break;
			}
		}
	}

	private void parseElement(SpannableStringBuilder out, Node node) {
		// Flushed before the tag handler runs, so handled elements also start on a new line after
		// a paragraph.
		flushNewline(out);
		if (mTagHandler != null && mTagHandler.handleTag(out, node, this)) {
			return;
		}
		// Lowercased so P and p are treated alike.
		String tag = node.getNodeName().toLowerCase();
		if (tag.equals("br")) {
			out.append('\n');
			return;
		}
		boolean block = tag.equals("p") || tag.equals("div");
		// A block starts a new line only when text precedes it on the same line. Nothing is added
		// at the start or right after a newline.
		if (block && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
			out.append('\n');
		}
		int start = out.length();
		deepParse(out, node);
		int end = out.length();
		if (block) {
			// The break after a block is delayed, not appended, so a trailing paragraph leaves no
			// final newline.
			mPendingNewline = true;
		}
		// Empty elements such as <b></b> get no span. SpannableStringBuilder rejects zero-length
		// EXCLUSIVE_EXCLUSIVE spans.
		if (start == end) {
			return;
		}
		Object span = null;
		if (tag.equals("b") || tag.equals("strong")) {
			span = new StyleSpan(Typeface.BOLD);
		} else if (tag.equals("i") || tag.equals("em")) {
			span = new StyleSpan(Typeface.ITALIC);
		} else if (tag.equals("u")) {
			span = new UnderlineSpan();
		} else if (tag.equals("sub")) {
			span = new SubscriptSpan();
		} else if (tag.equals("sup")) {
			span = new SuperscriptSpan();
		}
		if (span != null) {
			out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void flushNewline(SpannableStringBuilder out) {
		if (mPendingNewline) {
			out.append('\n');
			mPendingNewline = false;
		}
	}

	/**
	 * Come in HTML, ogni sequenza di spazi e a capo vale un solo spazio, e nessuno a inizio riga;
	 * gli spazi fra due paragrafi non contano.
	 */
	private void appendText(SpannableStringBuilder out, String text) {
		String collapsed = text.replaceAll("\\s+", " ");
		if (mPendingNewline) {
			// Whitespace between paragraphs is dropped so it cannot open the next line.
			if (collapsed.trim().length() == 0) {
				return;
			}
			flushNewline(out);
		}
		// Example: "a" then " b" gives "a b", while " b" after a newline gives "b".
		if (collapsed.startsWith(" ") && (out.length() == 0 || Character.isWhitespace(out.charAt(out.length() - 1)))) {
			collapsed = collapsed.substring(1);
		}
		out.append(collapsed);
	}

	/**
	 * Sostituisce il src di ogni img che punta a un file locale con il contenuto del file in
	 * base64 (data URI), così l'HTML della mail porta con sé le immagini.
	 */
	public static String embedImg(String html) throws IOException {
		Matcher m = IMG_SRC.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String src = m.group(2);
			// data: URIs and web addresses are left as they are. Any other src is read as a local
			// path, and a missing file throws IOException.
			if (!src.startsWith("data:") && !StringUtil.isURL(src)) {
				File file = new File(src);
				// The type comes from the file name only, e.g. a.png gives image/png. Unknown
				// extensions fall back to octet-stream.
				String mime = URLConnection.guessContentTypeFromName(file.getName());
				if (mime == null) {
					mime = "application/octet-stream";
				}
				src = "data:" + mime + ";base64," + Base64.encodeToString(FileUtil.readFile(file), Base64.NO_WRAP);
			}
			// quoteReplacement stops $ and \ in the address from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + src + m.group(3)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
