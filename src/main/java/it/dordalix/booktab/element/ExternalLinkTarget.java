/*
 * A link target that opens a URI in another app, either as a URL or as a file resolved against the
 * unit base path. setUri stores the value and, for values without a scheme separator, guesses a
 * MIME type from the resolved path.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.IntentUtil;
import it.dordalix.booktab.util.StringUtil;

import java.io.File;
import java.net.URLConnection;

import org.w3c.dom.Node;

public class ExternalLinkTarget extends LinkTarget {
	private String uri;
	protected String mime;

	public ExternalLinkTarget(Context context, Unit u) {
		super(context, u);
	}

	protected void setMime() {
		mime = URLConnection.guessContentTypeFromName(getLinkPath());
	}

	public String getLinkPath() {
		// Values that StringUtil.isURL rejects are treated as relative file names, e.g. base /u
		// and doc.pdf give /u/doc.pdf; URLs with the scheme tested below get a query flag
		// appended.
		String uri = this.uri;

		if (!StringUtil.isURL(uri)) {
			uri = this.unit.getUnitBasePath() + File.separator + uri;
		} else {
			if (uri.startsWith("booktab://"))
				uri += "?fromBooktab=1";
		}
		return uri;
	}

	public void doAction(View v) {
		// URL values reach openExternalApp as a parsed Uri, file paths as a plain string.
		if (StringUtil.isURL(uri))
			IntentUtil
			.openExternalApp(v.getContext(), Uri.parse(getLinkPath()));
		else
			IntentUtil.openExternalApp(v.getContext(), getLinkPath());

	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
		// Only values without :// get a MIME type; for others mime keeps whatever value it had
		// before.
		if (!uri.contains("://"))
			setMime();
	}

	public void fromXML(Node n) {

	}

	public void fromXML(Node n, String unitBasePath, FileMapManager mappaFile) {

	}
}
