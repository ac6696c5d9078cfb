/*
 * Describes a video element with position and size, a play window, subtitles, alternative text and
 * link, and either a media URI or an embed block. fromXML builds one from a DOM element and reads
 * each attribute only when present, so absent attributes keep Java defaults (0, false, null),
 * except subtitlesSize, which defaults to 26. When a FileMapManager is given, the URI and the
 * subtitle name pass through LookUp before being stored.
 */
package it.dordalix.booktab.element;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.xml.LookUp;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Video {

    private String uri;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * startAt and stopAt hold what DateUtils.millsFromString returns for the XML time attributes.
     */
    private int startAt;
    private int stopAt;
    private String subtitles;
    private int subtitlesSize;
    private String btbid;
    private boolean centered;
    private String type;
    private String alt;
    private String altlink;
    /**
     * Backs getEmbed and setEmbed; holds the element's character data when the element has a type
     * attribute.
     */
    private String emebed;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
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

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    public int getStopAt() {
        return stopAt;
    }

    public void setStopAt(int stopAt) {
        this.stopAt = stopAt;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public int getSubtitlesSize() {
        return subtitlesSize;
    }

    public void setSubtitlesSize(int subtitlesSize) {
        this.subtitlesSize = subtitlesSize;
    }

    public String getBtbid() {
        return btbid;
    }

    public void setBtbid(String btbid) {
        this.btbid = btbid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getAltlink() {
        return altlink;
    }

    public void setAltlink(String altlink) {
        this.altlink = altlink;
    }

    public String getEmbed() {
        return emebed;
    }

    public void setEmbed(String embed) {
        this.emebed = embed;
    }

    /**
     * Integer attributes are trimmed and then parsed; a non-numeric value throws
     * NumberFormatException out of this method. The path argument is not read here.
     */
    public static Video fromXML(Node volumeNode, String path, FileMapManager fileMapManager) {
        Video video = new Video();

        NamedNodeMap attrs = volumeNode.getAttributes();

        Node centerNode = attrs.getNamedItem("center");
        // Only the value true, in any case and ignoring surrounding spaces, sets centered;
        // anything else leaves it false.
        if (centerNode != null && centerNode.getNodeValue().trim().equalsIgnoreCase("true")) {
            video.setCentered(true);
        }

        Node typeNode = attrs.getNamedItem("type");
        if (typeNode != null) video.setType(typeNode.getNodeValue());

        Node altNode = attrs.getNamedItem("alt");
        if (altNode != null) video.setAlt(altNode.getNodeValue());

        Node altlinkNode = attrs.getNamedItem("altlink");
        if (altlinkNode != null) video.setAltlink(altlinkNode.getNodeValue());

        Node btbidNode = attrs.getNamedItem("btbid");
        if (btbidNode != null) video.setBtbid(btbidNode.getNodeValue());
        
        Node xNode = attrs.getNamedItem("x");
        if (xNode != null) video.setX(Integer.parseInt(xNode.getNodeValue().trim()));

        Node yNode = attrs.getNamedItem("y");
        if (yNode != null) video.setY(Integer.parseInt(yNode.getNodeValue().trim()));

        Node widthNode = attrs.getNamedItem("width");
        if (widthNode != null) video.setW(Integer.parseInt(widthNode.getNodeValue().trim()));

        Node heightNode = attrs.getNamedItem("height");
        if (heightNode != null) video.setH(Integer.parseInt(heightNode.getNodeValue().trim()));

        Node startAtNode = attrs.getNamedItem("startAt");
        if (startAtNode != null) video.setStartAt(DateUtils.millsFromString(startAtNode.getNodeValue().trim()));

        Node stopAtNode = attrs.getNamedItem("stopAt");
        if (stopAtNode != null) video.setStopAt(DateUtils.millsFromString(stopAtNode.getNodeValue().trim()));

        Node subtitlesNode = attrs.getNamedItem("subtitles");
        if (subtitlesNode != null) {
            String subtitleValue = subtitlesNode.getNodeValue().trim();
            // The trimmed subtitle name goes through the lookup only when a map manager exists;
            // otherwise it is stored as written.
            if (fileMapManager!=null)
            	subtitleValue = LookUp.lookup(fileMapManager, subtitleValue);

            video.setSubtitles(subtitleValue);
        }

        Node subtitlesSizeNode = attrs.getNamedItem("subtitlesSize");
        if (subtitlesSizeNode != null) video.setSubtitlesSize(Integer.parseInt(subtitlesSizeNode.getNodeValue().trim()));
        else
            video.setSubtitlesSize(26);
        
        // The type attribute decides the content kind: without it, the first child node's value is
        // the video URI; with it, the element's character data becomes the embed content and uri
        // stays null.
        if (typeNode==null)
        {
	        // Requires the element to have a child node; its value is used untrimmed, unlike the
	        // attributes.
	        String videoUri = volumeNode.getFirstChild().getNodeValue();
	        if (fileMapManager!=null)
	        	videoUri = LookUp.lookup(fileMapManager, videoUri);
	        
	        video.setUri(videoUri);
        }
        else
        {
        	String content = StringUtil.getCharacterDataFromElement(volumeNode);
            
        	video.setEmbed(content);
        }

        return video;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }
}
