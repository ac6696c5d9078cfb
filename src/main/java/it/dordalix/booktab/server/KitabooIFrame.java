/*
 * Answers a virtual route with an HTML page that frames one or two book pages side by side. The
 * path names the book directory and the left and right pages; the query gives page width and
 * height, viewport width and an stte switch. The whole HTTP/1.0 response is written to out. After
 * 300 ms the page's script sets loadPopup on each frame's window to forward to bt.loadPopup, adds
 * a stylesheet and shows one of two sections according to stte.
 */
package it.dordalix.booktab.server;

import android.util.Log;

import java.io.PrintStream;
import java.util.HashMap;

public class KitabooIFrame {

    private static final String TAG = "SimpleWebServer:Kitaboo";

    public static void injectIframe(PrintStream out, String virtualRoute, boolean doublePage,
            boolean developmentMode) {

        // The route must contain '?': tokens[1] is the text between the first '?' and any second
        // one.
        String[] tokens = virtualRoute.split("\\?");

        // route
        Log.d(TAG, "route: " + tokens[0]);
        // query params
        Log.d(TAG, "query: " + tokens[1]);

        HashMap<String, String> query = parseQuery(tokens[1]);

        // A missing w or h leaves 0, and a missing vpw gives -1, which is written into the
        // viewport meta as is.
        int[] pageSize = getPageSizeByQuery(query);
        int pageViewportWidth = getPageViewportWidthByQuery(query);
        String stte = query.get("stte");
        int containerWidth = pageSize[0];

        // E.g. "kitaboo/9788/p12/p13" gives ["kitaboo", "9788", "p12", "p13"]: the first segment
        // is unused, then the book directory, the left page and the right page, each page mapping
        // to "/<book>/OPS/<page>.xhtml".
        tokens = tokens[0].split("/");

        out.println("HTTP/1.0 200 OK");
        // Doubled so that two frames of w px fit side by side, e.g. w=600 gives a 1200px
        // container.
        if(doublePage) containerWidth *= 2;
        String content = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta content=\"width=" + pageViewportWidth + ", height=" + pageSize[1] +
                ",minimum-scale=0,maximum-scale=2\" name=\"viewport\"/>" +
                "<title>Booktab eBook</title>" +
                "<meta charset=\"utf-8\">" +
                "<style>" +
                        "html, body {" +
                "    height: 100%;" +
                "    margin: 0;" +
                "}" +
                ".iframe-container {" +
                "  display: block;" +
                "  width: " + containerWidth + "px;" +
                "  height: 100%;" +
                "  margin: 0 auto;" +
                "}" +
                "iframe { display: inline; height: 100%; width: "+pageSize[0]+"px; margin:0 auto; padding: 0; border: none;}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div class=\"iframe-container\">";

        // create left iframe
        if(tokens[2].equalsIgnoreCase("__empty__")){
            // "__empty__" in any letter case gives a left frame with no src, leaving that page
            // blank.
            content += "<iframe id=\"left\"></iframe>";
        }else{
            content += "<iframe id=\"left\" " +
                    "src=\"/" + tokens[1] +"/OPS/"+tokens[2]+".xhtml\">" +
                    "</iframe>";
        }
        // The right frame exists only for double pages with a non-empty fourth segment; otherwise
        // the script finds no "right" element and skips it.
        if(doublePage && tokens.length > 3 && !"".equals(tokens[3])){
            content += "<iframe id=\"right\" " +
                    " src=\"/" + tokens[1] +"/OPS/"+tokens[3]+".xhtml\">" +
                    "</iframe>";
        }

        content += "</div>" +
                "<script>" +
                "window.CONFIG = { " +
                "device: 'android'" +
                "};\n";

        // only numeric values are written into the script
        if(stte != null && stte.matches("-?\\d+")) {
            content += "var stte = " + stte + ";\n";
        } else {
            content += "var stte = 0;\n";
        }

        content += "function setBTViewport(width, height) {" +
                "document.querySelector('meta[name=viewport]').setAttribute('content', " +
                "'width=' + width + ',height=' + height + ',minimum-scale=0,maximum-scale=2');" +
                "}";

        // Retries every 100 ms, at most six tries (c from 0 to 5), until the frame document has
        // two section elements. stte 1 shows the first and hides the second, 2 does the reverse,
        // and 0 changes nothing.
        content +=  "function switchStte(_document, c) {\n" +
                "   if (c > 5) return;" +
                "   if(stte > 0) {\n" +
                "       var sectionSt = _document.getElementsByTagName('section')[0]; \n" +
                "       var sectionTe = _document.getElementsByTagName('section')[1]; \n" +
                "       if (sectionSt === undefined || sectionTe === undefined) {\n" +
                "           setTimeout(function() {\n" +
                "               switchStte(_document, c+1);\n" +
                "           },100);\n" +
                "           return;\n" +
                "       }\n" +
                "       if(stte == 1) {\n" +
                "           sectionTe.style.display = \"none\";\n" +
                "           sectionSt.style.display = \"block\";\n" +
                "       } else if(stte == 2) {\n" +
                "           sectionTe.style.display = \"block\";\n" +
                "           sectionSt.style.display = \"none\";\n" +
                "       }\n" +
                "   }\n" +
                "}\n";

        // The frames load from the same server as this page, so their contentWindow and document
        // can be reached from here.
        content +=  "setTimeout(function() {\n" +

                // override loadPopup on iframes contents to delegate to bt
                "   var oLoadPopup = function(a, b, c, d) {\n" +
                "       bt.loadPopup(a, b, c, d);\n" +
                "   };\n" +
                " function addcss(_document){\n" +
                "    var head = _document.getElementsByTagName('head')[0];\n" +
                "    var s = _document.createElement('link');\n" +
                "    s.setAttribute('rel', 'stylesheet');\n" +
                "    s.setAttribute('href', '/customKitabooAssets/icons/icons_replacement.css');\n" +
                "    head.appendChild(s);\n" +
                " }\n" +
                "   var left = document.getElementById(\"left\");\n" +
                "   left.contentWindow.loadPopup = oLoadPopup;\n" +
                "   addcss(left.contentWindow.document);\n" +
                "   switchStte(left.contentWindow.document, 0);\n" +
                "   var right = document.getElementById(\"right\");\n" +
                "   if(right) {\n" +
                "       right.contentWindow.loadPopup = oLoadPopup;\n" +
                "       addcss(right.contentWindow.document);\n" +
                "       switchStte(right.contentWindow.document, 0);\n" +
                "   }\n" +
                "},300);\n" +
                "</script>" +
                "</body>" +
                "</html>";

        out.println("Content-Type: " + "text/html");
        out.println("Content-Length: " + content.length());
        if(!developmentMode){
            out.println("Cache-Control: public, max-age=7200");
        }
        out.println("Connection: Close");
        out.println();
        // print rather than println, so the body ends exactly where the content does.
        out.print(content);
        out.flush();
    }

    /**
     * Missing keys leave 0 in that slot: index 0 is the width, index 1 the height.
     */
    private static  int[] getPageSizeByQuery(HashMap<String, String> query) {
        int[] result = new int[2];
        String w, h;
        if((w = query.get("w")) != null) {
            result[0] = Integer.parseInt(w);
        }
        if((h = query.get("h")) != null) {
            result[1] = Integer.parseInt(h);
        }

        return result;
    }

    private static int getPageViewportWidthByQuery(HashMap<String, String> query) {
        int result = -1;
        String vpw;
        if((vpw = query.get("vpw")) != null) {
            result = Integer.parseInt(vpw);
        }

        return result;
    }

    /**
     * "w=600&h=800" gives {w=600, h=800}; each pair is split at '=' and a repeated key keeps its
     * last value.
     */
    private static HashMap<String, String> parseQuery(String query) {
        String[] queries = query.split("&");
        if (queries.length <= 0) return null;

        HashMap<String, String> result = new HashMap<>();
        for (String q : queries) {
            String[] s = q.split("=");
            result.put(s[0], s[1]);
        }

        return result;
    }

}
