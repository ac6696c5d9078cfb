package it.dordalix.booktab.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONTokener;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class StringUtil {

	private static final String LIST_SEPARATOR = ",";

	/**
	 * Il testo selezionato arriva da evaluateJavascript come stringa JSON, tra virgolette e con gli
	 * a capo in forma "\n": la riporta a testo semplice. Una selezione nulla dà la stringa vuota.
	 */
	public static String convertKitabooTextSelection(String value) {
		// A null value gives "", like a JSON null.
		if (value == null) {
			return "";
		}
		try {
			// "\"uno\\ndue\"" gives uno, a real line break, then due. A JSON null or a number is
			// not a String and gives "".
			Object text = new JSONTokener(value).nextValue();
			if (text instanceof String) {
				return (String) text;
			}
			return "";
		} catch (JSONException e) {
			Log.e("BOOKTAB", "Selezione non valida: " + value, e);
			// Text that is not valid JSON is returned unchanged, so the caller still gets
			// something to show.
			return value;
		}
	}

	/**
	 * Testo e sezioni CDATA figli diretti del nodo, uniti.
	 */
	public static String getCharacterDataFromElement(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Comments are CharacterData too and are excluded. Text inside child elements is not
			// included.
			if (child instanceof CharacterData && child.getNodeType() != Node.COMMENT_NODE) {
				sb.append(((CharacterData) child).getData());
			}
		}
		return sb.toString();
	}

	/**
	 * Hash MD5 della stringa UTF-8, in 32 cifre esadecimali minuscole.
	 */
	public static String getMd5(String value) {
		try {
			// Every Java platform must provide MD5, so the exception is not expected.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff makes negative bytes print as two digits: -1 gives "ff", not
				// "ffffffff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Vero per un indirizzo con schema, come "http://", "https://" o "booktab://".
	 */
	public static boolean isURL(String value) {
		return value != null && value.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	public static String listToString(ArrayList<String> list) {
		// Items that contain a comma come back split by stringToList. An empty list gives "".
		return TextUtils.join(LIST_SEPARATOR, list);
	}

	public static ArrayList<String> stringToList(String value) {
		// "" gives a list with one empty item. Trailing empty items are dropped: "a,b," gives [a,
		// b]. A null value throws.
		return new ArrayList<String>(Arrays.asList(value.split(LIST_SEPARATOR)));
	}

	/**
	 * Traduce in HTML i tag BBCode delle descrizioni del glossario: [b], [i], [u], [s],
	 * [color=c], [img], [url] e [url=indirizzo]; gli a capo diventano <br/>.
	 */
	public static String parseBBCode(String text) {
		if (text == null) {
			return "";
		}
		String html = text;
		String[] simpleTags = { "b", "i", "u", "s" };
		for (String tag : simpleTags) {
			// Tags are matched without regard to case: [B] and [b] both give <b>.
			html = html.replaceAll("(?i)\\[" + tag + "\\]", "<" + tag + ">")
					.replaceAll("(?i)\\[/" + tag + "\\]", "</" + tag + ">");
		}
		// (?s) lets a tag span lines, and the lazy .*? closes it at the first [/color]. A nested
		// pair of the same tag is therefore cut at the inner closing tag.
		html = html.replaceAll("(?is)\\[color=([^\\]]+)\\](.*?)\\[/color\\]", "<span style=\"color:$1\">$2</span>");
		html = html.replaceAll("(?is)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\"/>");
		html = html.replaceAll("(?is)\\[url=([^\\]]+)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
		html = html.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
		// This runs last, so line breaks inside tag contents become <br/> too. \r\n counts as one
		// break.
		html = html.replaceAll("\r?\n", "<br/>");
		return html;
	}

	/**
	 * Porta un colore del libro alla forma di Color.parseColor: "0xRRGGBB" e "RRGGBB" diventano
	 * "#RRGGBB"; gli altri valori restano come sono.
	 */
	public static String parseColor(String color) {
		// A null colour throws.
		String c = color.trim();
		if (c.startsWith("0x") || c.startsWith("0X")) {
			// "0xFF0000" gives "#FF0000". The rest of the text is not checked.
			return "#" + c.substring(2);
		}
		// Six or eight digits get a "#": "ff0000" gives "#ff0000". A name like "red" is left as it
		// is.
		if (c.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			return "#" + c;
		}
		return c;
	}
}
