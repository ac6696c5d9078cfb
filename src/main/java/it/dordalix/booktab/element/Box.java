/*
 * Describes a rectangle on a page together with the actions attached to it: a PDF target, a
 * browser link, a web app, a page, a popup, an index, a sheet number or a video. fromXML reads
 * each optional attribute of a box element, trims and parses numbers, and passes relative resource
 * paths through the file map. It then reads the first opensheet and video descendants. Unset
 * fields keep their defaults: visible true, alpha 1, opensheet -1, and the others zero or null.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.util.SparseArray;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.LookUp;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Box {

    private String id;
    private String btbid;
    private String color;
    private float alpha=1;
    private int x;
    private int y;
    private int h;
    private int w;
    private String pdf;
    private String webapp;
    private String browser;
    /**
     * Created on first setTarget and null until a pdf attribute is parsed. Only key 0 is used, so
     * a second setTarget replaces the first.
     */
    private SparseArray<LinkTarget> targets;
    private String openpage;
    private String openpopup;
    private String openAutomaticIndex;
    private boolean visible=true;
    private Video video;
    private int opensheet=-1;

    public void setTarget(LinkTarget target)
    {
        if (targets == null)
            targets = new SparseArray<LinkTarget>();
        targets.put(0, target);
    }

    public SparseArray<LinkTarget> getTarget()
    {
        return targets;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String c) {
        this.color = c;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setOpensheet(int opensheet) {
        this.opensheet = opensheet;
    }

    public int getOpensheet() {
        return opensheet;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getWebapp() {
        return webapp;
    }

    public void setWebapp(String webapp) {
        this.webapp = webapp;
    }

    public String getOpenpage() {
        return openpage;
    }

    public void setOpenpage(String openpage) {
        this.openpage = openpage;
    }

    public String getOpenpopup() {
        return openpopup;
    }

    public void setOpenpopup(String openpopup) {
        this.openpopup = openpopup;
    }

    public void setOpenAutomaticIndex(String openAutomaticIndex) {
        this.openAutomaticIndex = openAutomaticIndex;
    }

    public String getOpenAutomaticIndex() {
        return openAutomaticIndex;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getBtbid() {
        return btbid;
    }

    public void setBtbid(String btbid) {
        this.btbid = btbid;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    /**
     * unit and ctx are used only to build the PDF target. fMap may be null, in which case paths
     * are kept as written.
     */
    public static Box fromXML(Node n,Unit unit, Context ctx, FileMapManager fMap) {
        Box box=new Box();
        NamedNodeMap attributes=n.getAttributes();

        Node attribute = attributes.getNamedItem("btbid");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setBtbid(value.trim());
        }

        attribute = attributes.getNamedItem("id");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setId(value.trim());
        }

        attribute = attributes.getNamedItem("visible");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            // Any value other than "true", in any case, hides the box; without the attribute the
            // box stays visible.
            box.setVisible(value.equalsIgnoreCase("true"));
        }

        // Bad text in x, y, width or height throws NumberFormatException and ends the whole parse.
        // Bad boxAlpha text is instead ignored and alpha stays 1.
        attribute=attributes.getNamedItem("x");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setX(Integer.parseInt(value.trim()));
        }

        attribute=attributes.getNamedItem("y");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setY(Integer.parseInt(value.trim()));
        }

        attribute=attributes.getNamedItem("width");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setW(Integer.parseInt(value.trim()));
        }

        attribute=attributes.getNamedItem("height");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setH(Integer.parseInt(value.trim()));
        }

        attribute=attributes.getNamedItem("boxColor");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setColor(value);
        }

        attribute=attributes.getNamedItem("boxAlpha");
        if (attribute != null) {
            String value=attribute.getNodeValue();
            try {
                float alpha=Float.parseFloat(value);

                box.setAlpha(alpha);
            } catch (NumberFormatException e) {}
        }

        attribute=attributes.getNamedItem("browser");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            if (value.startsWith("booktab://")) {
                value=value+"?fromBooktab=1";
            }
            if (!value.contains("://") && fMap != null) {
            	value = LookUp.lookup(fMap, value);
            }

            box.setBrowser(value);
        }

        attribute=attributes.getNamedItem("webapp");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setWebapp(value);
        }

        attribute=attributes.getNamedItem("openpage");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setOpenpage(value);
        }

        attribute=attributes.getNamedItem("openAutomaticIndex");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setOpenAutomaticIndex(value);
        }

        attribute=attributes.getNamedItem("openpopup");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            box.setOpenpopup(value);
        }

        attribute=attributes.getNamedItem("pdf");
        if (attribute != null) {
            String value=attribute.getNodeValue();

            Log.d("BOOKTAB","trovato attributo di box pdf");
            PDFLinkTarget target=new PDFLinkTarget(ctx, unit);
            value=attribute.getNodeValue();

            // no extension: assume a pdf file
            if ("".endsWith(getExtension(value)))
                value=value+".pdf";

            // The lookup runs after the suffix is added: "docs/chap1" is looked up as
            // "docs/chap1.pdf", while "docs/chap1.doc" keeps its own extension.
            if (fMap != null) {
            	value = LookUp.lookup(fMap, value);
            }
            target.setTarget(value);
            box.setTarget(target);
        }

        // The cast assumes n is an Element. getElementsByTagName searches all descendants, not
        // only direct children, and only the first match is read.
        Element e = (Element) n;
        NodeList children=e.getElementsByTagName("opensheet");
        if (children.getLength() > 0) {
            Node child=children.item(0);

            // The text is trimmed and must be an integer. Otherwise, including null text, the
            // error is logged and opensheet stays -1.
            String value = child.getFirstChild().getNodeValue();

            if (value != null)
                value=value.trim();
            try {
                int opensheet = Integer.parseInt(value);

                box.setOpensheet(opensheet);
            } catch (NumberFormatException noe) {
                Log.e("BOOKTAB","opensheet non è un intero: " + value);
            }
        }

        children=e.getElementsByTagName("video");
        if (children.getLength() > 0) {
            Video video = new Video();
            Node child = children.item(0);

            NamedNodeMap attrs = child.getAttributes();

            Node startAt = attrs.getNamedItem("startAt");
            if (startAt != null) {
                // startAt and stopAt are converted to milliseconds by DateUtils.millsFromString;
                // when absent they are left unset.
                video.setStartAt(DateUtils.millsFromString(startAt.getNodeValue().trim()));
            }

            Node stopAt = attrs.getNamedItem("stopAt");
            if (stopAt != null) {
                video.setStopAt(DateUtils.millsFromString(stopAt.getNodeValue().trim()));
            }

            Node subs = attrs.getNamedItem("subtitles");
            if (subs != null) {
                String subtitles = subs.getNodeValue().trim();

                if (fMap != null) {
                	subtitles = LookUp.lookup(fMap, subtitles);
                }
                video.setSubtitles(subtitles);
            }

            // The video is attached to the box only when its element has text; attributes read
            // above are dropped if the text is null.
            String uri = child.getFirstChild().getNodeValue();
            if (uri != null) {
                if (fMap != null) {
                	uri = LookUp.lookup(fMap, uri);
                }
                video.setUri(uri);

                box.setVideo(video);
            }
        }
        return box;
    }

    /**
     * Returns the extension with its dot, taken from the last dot after the last slash.
     * "a/b.c/file.pdf" gives ".pdf", and "a/b.c/file" gives an empty string because the folder's
     * dot is cut away first.
     */
    private static String getExtension(String path) {
        String s = path.substring(path.lastIndexOf("/") + 1);
        if (s.contains(".")) {
            return s.substring(s.lastIndexOf("."));
        }
        return "";
    }
}
