/*
 * Renders a QTI hottext interaction into styled Android text, then saves, checks and reveals the
 * learner's answers on that text. During rendering, handleTag hands each hottext node to
 * parseHottext, which appends its text, records its character offsets as a range string in
 * hotTexts and may set splitRange. getString must therefore run before test, testType3 or
 * getHotTexts have anything to work with. Selections are read back as BackgroundColorSpans on a
 * TextView's text. The getState methods export them as JSON; the test methods compare them with
 * the recorded ranges and place green or red image markers through addRectangle. The resolve
 * methods instead highlight the expected answers: type 3 colours each by its associable choice,
 * and type 4 inserts each expected text entry after its hottext, which resetType4 undoes.
 */
package it.dordalix.booktab.element.qti;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.util.HtmlUtil;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the tag handler for HtmlUtil while the interaction is rendered, and keeps the parsed
 * hottext ranges that the checking and state methods later compare against.
 */
public class HottextInteraction implements HtmlUtil.TagHandler {
    /**
     * Element rendered by getString; its hottext descendants become entries of hotTexts.
     */
    private Element root;
    /**
     * Becomes true as soon as any hottext has a span child, and nothing here resets it; test and
     * testType3 only try multi-interval matching when it is set.
     */
    private boolean splitRange = false;
    private Context mContext;
    /**
     * Container searched for the R.id.rl_bitmap child, which receives every marker image.
     */
    private RelativeLayout mRelativeHottextLayout;
    /**
     * Screen density, used to turn the 5dp left shift of each marker into pixels.
     */
    private float mDensity = 1f;
    /**
     * Empty marker type used only as a span object: resolveType4 attaches it to each inserted
     * answer so resetType4 can find that text again and delete it.
     */
    private static class HottextText {}

    public HottextInteraction(Element root, Context c, RelativeLayout rl) {
        this.root = root;
        this.mContext = c;
        this.mRelativeHottextLayout = rl;
        // Read once here, so markers keep the density the context reported at construction.
        mDensity = c.getResources().getDisplayMetrics().density;

    }

    /**
     * Builds the spanned text of root with this object as tag handler, so every hottext node
     * passes through parseHottext; as a side effect hotTexts and splitRange are filled, and
     * nothing here clears them first.
     */
    public Spanned getString() {
        HtmlUtil h = new HtmlUtil();
        h.setTagHandler(this);
        return h.getSpan(root);
    }

    /**
     * Hottexts in the order they were met while rendering; each range holds offsets into the text
     * built by getString, as comma-separated "start-end" pairs.
     */
    private ArrayList<Hottext> hotTexts = new ArrayList<Hottext>();

    /**
     * Appends the visible text of one hottext node to mark and records where it landed; the
     * identifier is trimmed, and a node without one leaves the Hottext identifier unset.
     */
    private void parseHottext(SpannableStringBuilder mark, Node n) {
        Hottext h;
        h = new Hottext();
        Node identifier = n.getAttributes().getNamedItem("identifier");
        if (identifier != null)
            h.setIdentifier(identifier.getNodeValue().trim());

        NodeList children = n.getChildNodes();
        // Offset at which this hottext starts in the built text; it opens the first interval in
        // the multi-child case.
        int start = mark.length();
        String range = "";
        if (children.getLength() == 1) {
            Node child = children.item(0);
            String testo = child.getTextContent();
            int len = mark.length();
            // With a single child the range is one pair covering only that text, e.g. "5-9" for
            // four characters appended at offset 5; the child's text content is used, so a
            // lone element child contributes its own text.
            range = len+"-"+(len+testo.length());
            mark.append(testo);
        } else {
            // Spans split a hottext into intervals whose span text is excluded. Example at offset
            // 10 with children "ab", span "cd", "ef": "ab" fills 10-12, the span closes "10-12"
            // and fills 12-14, then "ef" reopens at 14 and the close below adds "14-16", giving
            // "10-12,14-16". If the first child is a span, the first pair is empty, such as
            // "10-10".
            int startSpanned = start;
            // il testo che segue uno span apre un nuovo intervallo
            boolean afterSpan = false;
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                switch (child.getNodeType()) {
                    case Node.ELEMENT_NODE:
                        String tag = child.getNodeName();
                        Log.d(this.getClass().getPackage().getName(),"Trovato "+tag);
                        // Only span and br elements are handled; any other element child adds no
                        // text and does not move the interval bounds.
                        if (tag.equals("span")) {
                            String testo = child.getTextContent();
                            int len = mark.length();
                            if(!range.equals(""))
                                range += ",";
                            // The interval ends where the span text begins, so the span's own
                            // characters never fall inside the recorded range.
                            range += startSpanned+"-"+len;
                            mark.append(testo);
                            splitRange = true;
                            afterSpan = true;
                        } else if(tag.equals("br")) {
                            mark.append("\n");
                        }
                        break;

                    case Node.TEXT_NODE:
                        String testo = child.getNodeValue();
                        // Only the first text node after a span moves the interval start; later
                        // text nodes extend the same interval.
                        if (afterSpan) {
                            startSpanned = mark.length();
                            afterSpan = false;
                        }
                        mark.append(testo);
                        break;
                }
            }
            int len = mark.length();
            if (!afterSpan) {
                if(!range.equals(""))
                    range += ",";
                // The last interval closes at the end of the hottext unless it ends with a span,
                // so a range with k spans holds up to k+1 comma-separated "start-end" pairs.
                range += startSpanned+"-"+len;
            }
        }
        Log.d("","Intervallo risposte corrette: "+range);
        // Hottext is stored even when range is empty, which happens when there are no children.
        h.setRange(range);
        hotTexts.add(h);
    }

    public boolean hasSplitRange() {
        return splitRange;
    }

    public ArrayList<Hottext> getHotTexts() {
        return hotTexts;
    }

    /**
     * Returns true only for hottext elements, after appending their text; for any other node it
     * appends nothing and returns false.
     */
    @Override
    public boolean handleTag(SpannableStringBuilder mark, Node n, HtmlUtil h) {
        if(n.getNodeName().equals("hottext")){
            parseHottext(mark, n);
            return true;
        }
        return false;
    }

    /**
     * Builds the saved state from the learner's highlights. Every BackgroundColorSpan is turned
     * into a Range and sorted, then written as {exercise_id, exercise_type "hottext",
     * exercise_items [{start, end}...]}. With no highlights the items array is empty. The cast
     * throws ClassCastException if the TextView holds any other CharSequence type.
     */
    public JSONObject getState(String id, TextView tv) {
        SpannableString value = (SpannableString) tv.getText();

        BackgroundColorSpan[] bgColors = value.getSpans(0,
                value.length(), BackgroundColorSpan.class);

        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < bgColors.length; i++) {
            BackgroundColorSpan bg = bgColors[i];
            int startRange = value.getSpanStart(bg);
            int endRange = value.getSpanEnd(bg);
            // Range is built from the same "start-end" text that the hottext ranges use, so the
            // two can be compared as strings later.
            Range range = new Range(startRange + "-" + endRange);
            ranges.add(range);
        }

        JSONObject state = new JSONObject();
        JSONArray j_items = new JSONArray();

        if (ranges.size() > 0) {
            Collections.sort(ranges);

            for (Range r : ranges) {
                try {
                    JSONObject j_item = new JSONObject();
                    j_item.put("start", r.getStart()).put("end", r.getEnd());
                    j_items.put(j_item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            state.put("exercise_id", id).put("exercise_type", "hottext")
                    .put("exercise_items", j_items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return state;
    }

//########################## Type3

    public JSONObject getStateType3(String id, TextView tv, AssociateInteraction associative) {
        // Type 3 variant of getState: each highlight also carries its background colour, which is
        // mapped back to the identifier of the associable choice with that colour and written as
        // "choice".
        SpannableString value = (SpannableString) tv.getText();

        BackgroundColorSpan[] bgColors = value.getSpans(0,
                value.length(), BackgroundColorSpan.class);

        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < bgColors.length; i++) {
            BackgroundColorSpan bg = bgColors[i];
            int startRange = value.getSpanStart(bg);
            int endRange = value.getSpanEnd(bg);
            Range range = new Range(startRange + "-" + endRange);
            range.setColor(bg.getBackgroundColor());
            ranges.add(range);
        }

        JSONObject state = new JSONObject();
        JSONArray j_items = new JSONArray();

        if (ranges.size() > 0) {
            Collections.sort(ranges);

            // ottengo colore/choice
            SparseArray<String> colorChoiceIdentifiers = new
                    SparseArray<String>();
            for (SimpleAssociableChoice ch : associative
                    .getmSimpleAssociableChoices()) {
                colorChoiceIdentifiers.put(ch.getColor(), ch.getIdentifier());
            }

            // The try encloses the whole loop, so one JSONException stops the remaining items from
            // being added.
            try {
                for (Range r : ranges) {
                    JSONObject j_item = new JSONObject();
                    j_item.put("start", r.getStart()).put("end", r.getEnd())
                            .put("choice", colorChoiceIdentifiers.get(r.getColor()));
                    j_items.put(j_item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            state.put("exercise_id", id).put("exercise_type", "hottext")
                    .put("exercise_items", j_items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Shows the type 3 solution. Every hottext read from the TextView's tag gets a background in
     * the colour of its expected choice, and one blue marker is placed at the end of its last
     * interval. The hottexts come from the tag object, not from this instance's own list.
     */
    public boolean resolveType3(TextView tv, ResponseDeclaration r,
                                AssociateInteraction associative) {
        SpannableString value = (SpannableString) tv.getText();

        ArrayList<Hottext> texts = ((HottextInteraction) tv.getTag())
                .getHotTexts();

        RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                .findViewById(R.id.rl_bitmap);
        for (Hottext ht : texts) {
            String range = ht.getRange();
            // Falls back to the last correct value's colour, or 0, when no correct value names
            // this hottext.
            int color = getColorByIdentifier(ht.getIdentifier(), r, associative);
            if(range.contains(",")){
                String[] ranges = range.split(",");
                for(int i=0;i<ranges.length;i++){
                    Range api = new Range(ranges[i]);
                    int start = api.getStart();
                    int end = api.getEnd();
                    value.setSpan(new BackgroundColorSpan(color), start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    // Only the last interval gets a marker, so a split hottext shows a single
                    // marker at its end.
                    if((i+1)==ranges.length)
                        addRectangle(tv, api.getEnd(), rl, R.drawable.qti_blu);
                }
            } else {
                Range api = new Range(range);
                int start = api.getStart();
                int end = api.getEnd();
                value.setSpan(new BackgroundColorSpan(color), start, end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                addRectangle(tv, api.getEnd(), rl, R.drawable.qti_blu);
            }
        }
        return true;
    }

    /**
     * Checks type 3 answers. Correct responses are grouped by choice colour into lists of hottext
     * range strings. Each sorted highlight is then green when its colour group contains its exact
     * range, red when its colour has no group, and otherwise may still match a split hottext as a
     * run of consecutive highlights.
     */
    public boolean testType3(TextView tv, ResponseDeclaration r,
                             AssociateInteraction associative) {

        SpannableString value = (SpannableString) tv.getText();

        BackgroundColorSpan[] bgColors = value.getSpans(0,
                value.length(), BackgroundColorSpan.class);

        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < bgColors.length; i++) {
            BackgroundColorSpan bg = bgColors[i];
            int startRange = value.getSpanStart(bg);
            int endRange = value.getSpanEnd(bg);
            Range range = new Range(startRange + "-" + endRange);
            range.setColor(bg.getBackgroundColor());
            ranges.add(range);
        }

        // Sorting is what lets the split-range check below treat neighbouring list entries as
        // consecutive pieces of one hottext.
        Collections.sort(ranges);

        for(Range range:ranges){
            Log.d("QTI","Selezionato:\t"+range.getStringRange());
        }

        RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                .findViewById(R.id.rl_bitmap);

        SparseArray<ArrayList<String>> correctResponses = new
                SparseArray<ArrayList<String>>();
        // Each correct value is read as "hottextIdentifier choiceIdentifier"; a value with no
        // space makes parts[1] throw ArrayIndexOutOfBoundsException.
        for (String ch : r.getCorrectResponse().getValues()) {
            String[] parts = ch.split(" ");
            SimpleAssociableChoice choice = associative
                    . getSimpleAssociableChoiceByIdentifier(parts[1]);
            int key = choice.getColor();
            ArrayList<String> values;
            if (correctResponses.indexOfKey(key) < 0) {
                values = new ArrayList<String>();
            } else {
                values = correctResponses.get(key);
            }
            // Every hottext carrying that identifier adds its range under the choice colour, so
            // one colour can accept several ranges.
            for (Hottext ht : hotTexts) {
                if (ht.getIdentifier().equals(parts[0])) {
                    values.add(ht.getRange());
                }
            }
            correctResponses.put(key, values);
        }


        // The index i is also advanced inside the body when a split range is matched, so the
        // pieces consumed there are not checked again.
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            ArrayList<String> resposteCorrette = correctResponses.get(range
                    .getColor());

            if(resposteCorrette == null)
                // è sbagliato
                addRectangle(tv, range.getEnd(), rl, R.drawable.qti_red);
            else if(resposteCorrette.contains(range.getStringRange())){
                addRectangle(tv, range.getEnd(), rl, R.drawable.qti_green);
            } else {

                boolean errorFound = true;
                if (hasSplitRange()) {
                    for (int j = 0; j < resposteCorrette.size(); j++) {
                        String risposta = resposteCorrette.get(j);
                        // Mi aspetto un range splittato e quindi una range multiplo
                        if(risposta.contains(",")){
                            // Example: expected "10-12,14-16" and sorted highlights 10-12 then
                            // 14-16, both in this range's colour, match piece by piece starting at
                            // index i.
                            String[] splitted = risposta.split(",");

                            boolean match = true;
                            for(int k=0;k<splitted.length;k++){
                                int sequenzaIndex = i+k;
                                // Running past the end of the highlight list means the run is too
                                // short to match.
                                if(sequenzaIndex<(ranges.size())) {
                                    Range mioRange = ranges.get(sequenzaIndex);
                                    // Mi aspetto stesso colore e range
                                    if(mioRange.getColor()==range.getColor() &&
                                            splitted[k].equals(mioRange.getStringRange())){
                                        continue;
                                    } else {
                                        match = false;
                                        break;
                                    }
                                } else {
                                    match = false;
                                    break;
                                }
                            }

                            if(match){
                                Range rangeFinale = null;
                                // The loop advances i by one less than the number of pieces,
                                // leaving rangeFinale on the last piece; with two pieces i goes up
                                // once and the marker goes at 16 in the example above, and the
                                // outer i++ then moves past the run.
                                for(int k=0;k<splitted.length;k++){
                                    rangeFinale = ranges.get(i);
                                    if((k+1)<splitted.length) {
                                        i += 1;
                                    }
                                }
                                addRectangle(tv, rangeFinale.getEnd(), rl, R.drawable.qti_green);
                                errorFound = false;
                            }
                        }
                    }
                }
                // Marker goes at the end of this highlight only, even when it is the first piece
                // of a partly matched run.
                if(errorFound)
                    addRectangle(tv, range.getEnd(), rl, R.drawable.qti_red);
            }
        }
        return true;
    }

    /**
     * Checks plain hottext answers. Any sorted highlight whose "start-end" equals a recorded
     * hottext range gets a green marker. When split ranges exist, consecutive highlights that
     * equal every piece of a split range, in order, get one green marker at the last piece.
     * Everything else gets red. Colours are ignored.
     */
    public boolean test(TextView tv) {
        SpannableString value = (SpannableString) tv.getText();

        BackgroundColorSpan[] bgColors = value.getSpans(0,
                value.length(), BackgroundColorSpan.class);

        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < bgColors.length; i++) {
            BackgroundColorSpan bg = bgColors[i];
            int startRange = value.getSpanStart(bg);
            int endRange = value.getSpanEnd(bg);
            Range range = new Range(startRange + "-" + endRange);
            ranges.add(range);
        }

        Collections.sort(ranges);

        RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                .findViewById(R.id.rl_bitmap);

        // Every hottext counts as a correct answer; the identifiers play no part in this check.
        ArrayList<String> correctResponses = new ArrayList<String>();
        for (Hottext ht : hotTexts) {
            correctResponses.add(ht.getRange());
        }

        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            if (correctResponses.contains(range.getStringRange())) {
                addRectangle(tv, range.getEnd(), rl, R.drawable.qti_green);
            } else {
                boolean errorFound = true;
                if (hasSplitRange()) {

                    for (int j = 0; j < correctResponses.size(); j++) {
                        String risposta = correctResponses.get(j);
                        // Mi aspetto un range splittato e quindi una range multiplo
                        if(risposta.contains(",")){
                            String[] splitted = risposta.split(",");

                            boolean match = true;
                            for(int k=0;k<splitted.length;k++){
                                int sequenzaIndex = i+k;
                                if(sequenzaIndex<(ranges.size())) {
                                    Range mioRange = ranges.get(sequenzaIndex);
                                    // Mi aspetto lo stesso range
                                    if(splitted[k].equals(mioRange.getStringRange())){
                                        continue;
                                    } else {
                                        match = false;
                                        break;
                                    }
                                } else {
                                    match = false;
                                    break;
                                }
                            }

                            // Same consumption as in testType3: i ends on the last matched piece,
                            // so the outer loop continues after the run.
                            if(match){
                                Range rangeFinale = null;
                                for(int k=0;k<splitted.length;k++){
                                    rangeFinale = ranges.get(i);
                                    if((k+1)<splitted.length) {
                                        i += 1;
                                    }
                                }
                                addRectangle(tv, rangeFinale.getEnd(), rl, R.drawable.qti_green);
                                errorFound = false;
                            }
                        }
                    }
                }

                if(errorFound)
                    addRectangle(tv, range.getEnd(), rl, R.drawable.qti_red);
            }
        }

        return true;
    }

    /**
     * Shows the plain solution: every interval of every hottext from the TextView's tag is painted
     * yellow, and a blue marker goes at the end of each hottext's last interval.
     */
    public boolean resolve(TextView tv) {
        SpannableString value = (SpannableString) tv.getText();

        ArrayList<Hottext> texts = ((HottextInteraction) tv.getTag())
                .getHotTexts();

        RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                .findViewById(R.id.rl_bitmap);
        for (Hottext ht : texts) {
            String range = ht.getRange();
            if(range.contains(",")){
                String[] ranges = range.split(",");
                for(int i=0;i<ranges.length;i++){
                    Range api = new Range(ranges[i]);
                    int start = api.getStart();
                    int end = api.getEnd();
                    value.setSpan(new BackgroundColorSpan(
                                    +BooktabApplication.QTI_YELLOW), start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    if((i+1)==ranges.length)
                        addRectangle(tv, api.getEnd(), rl, R.drawable.qti_blu);
                }
            } else {
                Range api = new Range(range);
                int start = api.getStart();
                int end = api.getEnd();
                value.setSpan(new BackgroundColorSpan(
                                +BooktabApplication.QTI_YELLOW), start, end,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                addRectangle(tv, api.getEnd(), rl, R.drawable.qti_blu);
            }
        }
        return true;
    }

    /**
     * Places one marker image just left of character offset end. The x position comes from the
     * layout's horizontal position for that offset and the top from the bounds of the line holding
     * it. For example, x 100 at density 2 gives left margin 90. The view is tagged "xxx" + end +
     * "xxx" so testType4 can find and remove it by offset.
     */
    private void addRectangle(TextView tvTesto, int end, RelativeLayout rl, int background) {
        Layout layout = tvTesto.getLayout();

        // Before the TextView has a layout, no marker can be positioned; the call only logs and
        // adds nothing.
        if (layout == null) {
            Log.e("BOOKTAB", "ATTENZIONE textview senza layout..");
            return;
        }

        Rect bound = new Rect();

        float x = layout.getPrimaryHorizontal(end);
        int line = layout.getLineForOffset(end);
        layout.getLineBounds(line, bound);

        RelativeLayout.LayoutParams lightParams;
        lightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lightParams.leftMargin = (int) (x - 5 * mDensity);
        lightParams.topMargin = bound.top;
        ImageView v = new ImageView(mContext);
        v.setImageResource(background);
        v.setTag("xxx" + end + "xxx");
        rl.addView(v, lightParams);
    }

    /**
     * Ottiene il colore di una risposta associabile
     */
    private int getColorByIdentifier(String identifier,
                                     ResponseDeclaration r,
                                     AssociateInteraction associative) {
        // Scans the correct values in order and returns the colour of the first one whose hottext
        // part equals identifier. With no match, ret holds the colour of the last value's choice,
        // and it stays 0 when there are no values.
        int ret=0;
        for (String ch : r
                .getCorrectResponse()
                .getValues()) {
            String[] parts = ch.split(" ");
            SimpleAssociableChoice choice = associative
                    . getSimpleAssociableChoiceByIdentifier(parts[1]);
            ret = choice.getColor();
            if(parts[0].equals(identifier))
                return ret;
        }
        return ret;
    }

    /**
     * Finds the textEntryInteraction whose label equals id, follows its responseIdentifier to the
     * matching declaration and returns that declaration's first correct value. Returns null when
     * no element or declaration matches, or when the XPath fails; since id is placed inside single
     * quotes, an id containing a quote makes the expression fail.
     */
    private String getCorrectResponseById(XPath xpath, String id,
                                          ArrayList<ResponseDeclaration> responses,
                                          Node document) {
        Node n;
        try {
            n = (Node) xpath.evaluate("//textEntryInteraction[@label='" + id + "']",
                    document, XPathConstants.NODE);
            // If no element matches there is no correct response to look up.
            if (n == null)
                return null;
            Node responseAttr = n.getAttributes()
                    .getNamedItem("responseIdentifier");
            String rid = responseAttr.getNodeValue();
            for (ResponseDeclaration rd : responses) {
                if (rd.getIdentifier().equals(rid)) {
                    String correctAnswer = rd.getCorrectResponse()
                            .getValuefromArrayList(0);
                    Log.d("BOOKTAB", "Trovata risposta corretta per " + id + ": "
                            + correctAnswer);
                    return correctAnswer;
                }
            }
        } catch (XPathExpressionException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Undoes resolveType4 on the displayed text. It removes the grey and italic styling, writes
     * each mark's original text back over its region, then deletes the text under each HottextText
     * span, so the inserted answers disappear. The result is set back on the TextView.
     */
    public void resetType4(TextView tv) {

        SpannableStringBuilder value = new SpannableStringBuilder(
                tv.getText());

        // elimino spans di colori
        ForegroundColorSpan[] fColors = value.getSpans(0, value.length(),
                ForegroundColorSpan.class);
        if (fColors.length > 0) {
            for (int i = 0; i < fColors.length; i++) {
                value.removeSpan(fColors[i]);
            }
        }

        // elimino style spans
        StyleSpan[] sColors = value.getSpans(0, value.length(),
                StyleSpan.class);
        if (sColors.length > 0) {
            for (int i = 0; i < sColors.length; i++) {
                value.removeSpan(sColors[i]);
            }
        }

        // sostituisco i RangeMarkSpan con la stringa originale e tolgo span
        RangeMarkSpan[] nuoviSpan = value.getSpans(0, value.length(),
                RangeMarkSpan.class);
        if (nuoviSpan.length > 0) {
            // Start and end are read again for each mark, since earlier replacements may have
            // moved later spans.
            for (int i = 0; i < nuoviSpan.length; i++) {
                RangeMarkSpan ns = nuoviSpan[i];
                String oldText = ns.getOriginalText();
                int start = value.getSpanStart(ns);
                int end = value.getSpanEnd(ns);
                value.replace(start, end, oldText);
                value.removeSpan(ns);
            }
        }

        // elimino gli spans Hottext
        Object[] hottextSpaz = value.getSpans(0, value.length(), HottextText.class);
        if (null != hottextSpaz && hottextSpaz.length>0) {
            // Offsets are read fresh after each deletion, because deleting text shifts the spans
            // that follow.
            for (int i = (hottextSpaz.length - 1); i >= 0; i--) {
                int inizio = value.getSpanStart(hottextSpaz[i]);
                int fine = value.getSpanEnd(hottextSpaz[i]);
                value.removeSpan(hottextSpaz[i]);
                value.delete(inizio, fine);
                Log.d("BOOKTAB", "Rimuovo " + inizio + "-" + fine);
            }
        }
        tv.setText(value);
    }

    /**
     * Reveals the type 4 solution. Each hottext is greyed and italicised, and " " plus its
     * expected text entry is inserted right after it. The entry gets a yellow background, a
     * RangeMarkSpan keeping the hottext range, answer and original text, and a HottextText span
     * covering the space too. Blue markers are added after the new text has been set.
     */
    public boolean resolveType4(final TextView tv,
                                ArrayList<ResponseDeclaration> responses, Node document) {
        SpannableStringBuilder value = new SpannableStringBuilder(tv.getText());

        // ottengo gli spans degli hottext
        ArrayList<Hottext> hotTexts = ((HottextInteraction) tv.getTag()).getHotTexts();

        XPath xpath = XPathFactory.newInstance().newXPath();
        // Total characters inserted so far; every later hottext offset is moved by this amount,
        // because the ranges were recorded on the text before any insertion.
        int shift = 0;

        // Marker offsets, one per hottext; a hottext without a correct response leaves 0, so its
        // marker is placed at the start of the text.
        final int[] rettangoli = new int[hotTexts.size()];

        int c = 0;
        for (Hottext ht : hotTexts) {
            String scoped = ht.getRange();
            Range hot = new Range(scoped);
            int s = hot.getStart();
            int e = hot.getEnd();

            // Evidenzio hottext in grigio
            value.setSpan(new ForegroundColorSpan(BooktabApplication.QTI_GREY),
                    s + shift, e + shift,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Marco come stringa in stile "enfasi"
            value.setSpan(new StyleSpan(Typeface.ITALIC),s + shift, e + shift,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Cerco la risposta corretta e la inserisco dopo l'hottext
            String identifier = ht.getIdentifier();
            String correctResponse = getCorrectResponseById(xpath, identifier, responses, document);

            if (correctResponse != null) {
                // Example: hottext "10-14", shift 0, answer "cat": " cat" goes in at 14, s2 is 14
                // and e2 is 17, yellow covers 15-18 ("cat" without the space), HottextText covers
                // 14-18, shift becomes 4 and the marker goes at 18.
                String txtmod = " " + correctResponse;
                value.insert(e + shift, txtmod);
                int s2 = e + shift;
                int e2 = e + txtmod.length() + shift - 1;
                value.setSpan(new BackgroundColorSpan(BooktabApplication.QTI_YELLOW),
                        s2 + 1,
                        e2 + 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // Marco il testo inserito, conservando l'originale
                RangeMarkSpan markSpan = new RangeMarkSpan(hot.getStringRange(),
                        correctResponse,
                        (value.subSequence(s + shift, s2).toString()));
                value.setSpan(markSpan, s2 + 1, e2 + 1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                value.setSpan(new HottextText(), s2, e2 + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                shift += txtmod.length();
                rettangoli[c] = e2 + 1;
            }
            c++;
        }
        tv.setText(value);

        final TextView tv_final = tv;
        // Markers are posted rather than added at once, so they are placed on a later message-loop
        // turn; addRectangle places nothing while the TextView still has no layout.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                        .findViewById(R.id.rl_bitmap);

                for (int i = 0; i < rettangoli.length; i++) {
                    addRectangle(tv_final, rettangoli[i], rl, R.drawable.qti_blu);
                }
            }
        });

        return true;
    }

    /**
     * Checks type 4 answers. For each sorted background span it takes the first RangeMarkSpan
     * inside. If that mark has text, the hottext with the same range is found and the text under
     * the background is compared with the expected entry, ignoring case: green when equal, red
     * otherwise. A mark with empty text has its old marker at that offset removed and a red one
     * added instead.
     */
    public boolean testType4(final TextView tv,
                             ArrayList<ResponseDeclaration> responses, Node document) {
        final SpannableString value = (SpannableString) tv.getText();
        XPath xpath = XPathFactory.newInstance().newXPath();

        // cerco i backgroundcolorspan
        BackgroundColorSpan[] bgColors = value.getSpans(0,
                value.length(), BackgroundColorSpan.class);

        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < bgColors.length; i++) {
            BackgroundColorSpan bg = bgColors[i];
            int startRange = value.getSpanStart(bg);
            int endRange = value.getSpanEnd(bg);
            Range range = new Range(startRange + "-" + endRange);
            ranges.add(range);
        }

        Collections.sort(ranges);

        RelativeLayout rl = (RelativeLayout) mRelativeHottextLayout
                .findViewById(R.id.rl_bitmap);

        for (int i = 0; i < ranges.size(); i++) {
            // Set in both the green and the red branch, so the red fallback below only fires when
            // no hottext range equals the mark's range or when the mark's text is empty.
            boolean accettabile = false;
            Range range = ranges.get(i);
            // controllo se la prima marca è giusta
            RangeMarkSpan[] rms = value.getSpans(range.getStart(), range.getEnd(), RangeMarkSpan.class);
            if (rms.length > 0) {
                RangeMarkSpan rm = rms[0];
                if (!rm.getText().equals("")) {
                    // cerco l'hottext associato (la stringa sottostante)
                    for (Hottext ht : hotTexts) {
                        if (ht.getRange().equals(rm.getRange())) {
                            String testuale = value.subSequence(range.getStart(),
                                    range.getEnd()).toString();
                            // ottengo la risposta corretta tramite l'identifier
                            String risposta = getCorrectResponseById(xpath,
                                    ht.getIdentifier(), responses, document);
                            if (null != risposta
                                    && testuale.equalsIgnoreCase(risposta)) {
                                addRectangle(tv, range.getEnd(), rl, R.drawable.qti_green);
                                accettabile = true;
                            } else {
                                addRectangle(tv, range.getEnd(), rl, R.drawable.qti_red);
                                accettabile = true;
                            }
                            break;
                        }
                    }
                } else {
                    // The tag format matches addRectangle, so this finds the marker placed at
                    // exactly this end offset.
                    View v = rl.findViewWithTag("xxx" + range.getEnd()
                            + "xxx");
                    if (v != null) {
                        rl.removeView(v);
                    }

                }
                if (!accettabile) {
                    addRectangle(tv, range.getEnd(), rl, R.drawable.qti_red);
                }
            }
        }
        return true;
    }

    /**
     * Builds the type 4 state from the RangeMarkSpans, each giving start and end from its stored
     * hottext range plus the mark's text. A ForegroundColorSpan in the text means resolveType4 has
     * shown the solution; then the marks are exported unsorted and always with text. Otherwise
     * they are sorted and text is only added when not empty.
     */
    public JSONObject getStateType4(String id, TextView tv) {
        JSONObject state = new JSONObject();
        SpannableString value = (SpannableString) tv.getText();

        if(value.getSpans(0,
                value.length(), ForegroundColorSpan.class).length>0){
            // caso speciale: è visualizzata la soluzione
            try {
                JSONArray j_result = new JSONArray();
                RangeMarkSpan[] nuoviSpan = value.getSpans(0, value.length(),
                        RangeMarkSpan.class);

                for(int i=0; i < nuoviSpan.length; i++) {
                    JSONObject j_item = new JSONObject();
                    String[] range = nuoviSpan[i].getRange().split("-");
                    // Parses the stored "start-end" directly, so start and end are offsets into
                    // the text as it was before any answer was inserted.
                    int start =Integer.parseInt(range[0]);
                    int end =Integer.parseInt(range[1]);
                    j_item.put("start",start);
                    j_item.put("end",end);
                    j_item.put("text", nuoviSpan[i].getText());
                    j_result.put(j_item);
                }

                state.put("exercise_id", id).put("exercise_type", "hottext")
                        .put("exercise_items", j_result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return state;
        }

        RangeMarkSpan[] nuoviSpan = value.getSpans(0, value.length(),
                RangeMarkSpan.class);
        ArrayList<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < nuoviSpan.length; i++) {
            RangeMarkSpan ms = nuoviSpan[i];
            Range range = new Range(ms.getRange());
            // The range holds the uninserted hottext offsets, so the exported start and end do not
            // depend on how much text has been inserted.
            range.setText(ms.getText());
            ranges.add(range);
        }

        JSONArray j_items = new JSONArray();

        if (ranges.size() > 0) {
            Collections.sort(ranges);

            try {
                for (Range r : ranges) {
                    JSONObject j_item = new JSONObject();
                    j_item.put("start", r.getStart()).put("end", r.getEnd());
                    if((!r.getText().equals(""))){
                        j_item.put("text", r.getText());
                    }
                    j_items.put(j_item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            state.put("exercise_id", id).put("exercise_type", "hottext")
                    .put("exercise_items", j_items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return state;
    }
}
