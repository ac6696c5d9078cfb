/*
 * Link target that opens a URI. http and https addresses go to an external viewer through
 * ACTION_VIEW. Anything else opens in an in-app browser activity rooted at the unit's base path,
 * using the karaoke variant when webapp is "karaoke" in any case. Both fromXML hooks are empty, so
 * uri and webapp come only from the setters.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import it.dordalix.booktab.activity.BrowserActivity;
import it.dordalix.booktab.activity.BrowserKaraokeActivity;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;

import java.io.File;
import java.util.Locale;

import org.w3c.dom.Node;

public class BrowserLinkTarget extends LinkTarget {
    private final String TAG="Booktab.BRWSLT";
    private String uri;
    private String webapp;

    public BrowserLinkTarget(Context context, Unit unit) {
        super(context, unit);
    }

    public void setWebapp(String webapp) {
        this.webapp = webapp;
    }

    /**
     * When StringUtil.isURL rejects the value, it is joined to the unit path: base "/data/u1" and
     * "page/index.html" give "/data/u1/page/index.html".
     */
    public String getLinkPath() {
        Log.d(TAG,"Browser URI: <"+uri+">");
        String linkURL=uri;

        if (!StringUtil.isURL(linkURL)) {
            linkURL=unit.getUnitBasePath()+File.separator+linkURL;
        }
        Log.d(TAG,"Browser linkURL: <"+linkURL+">");

        return linkURL;
    }

    @Override
    public void doAction(View v) {
        Intent i=null;

        // uri must be set before this is called; the prefix check is case-sensitive.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            //open url in external application
            i=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } else {
            if (webapp != null) {
                String flag=webapp.toLowerCase(Locale.ENGLISH);

                if (flag.equals("karaoke")) {
                    i = BrowserKaraokeActivity.getActionHandler(context, unit.getUnitBasePath(), uri);
                }
            }
            // The plain browser handler is used when webapp is null, when it is not karaoke, or
            // when the karaoke handler returned null.
            if (i == null)
                i = BrowserActivity.getActionHandler(context, unit.getUnitBasePath(), uri);
        }
        context.startActivity(i);
    }

    @Override
    public void fromXML(Node n) {

    }

    @Override
    public void fromXML(Node n, String systemId,FileMapManager fMap) {

    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
