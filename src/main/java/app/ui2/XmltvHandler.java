/*
 * SAX handler that fills two caller-supplied maps from an XMLTV document. One maps channel id to
 * the first http or https icon URL found inside that channel element. The other maps channel id to
 * a list of Programme entries. Channel ids are trimmed and lowercased in both places, so icon and
 * programme lookups use the same key form. Programme state is gathered across startElement,
 * characters and endElement and is stored only when the closing programme tag arrives.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class XmltvHandler extends DefaultHandler {
    public String currentChannelId;
    public String currentProgrammeChannel;
    public final HashMap iconsByChannel;
    public final Calendar calendar;
    public final HashMap programmesByChannel;
    public long programStart;
    public long programEnd;
    public String programTitle;
    public String programDesc;
    public boolean inProgramme;
    public boolean inTitle;
    public boolean inDesc;
    public final StringBuilder textBuffer;

    public XmltvHandler(HashMap map, Calendar calendar, HashMap map2) {
        this.iconsByChannel = map;
        this.calendar = calendar;
        this.programmesByChannel = map2;
        this.currentChannelId = "";
        this.currentProgrammeChannel = "";
        this.programStart = -1L;
        this.programEnd = -1L;
        this.programTitle = "";
        this.programDesc = "";
        this.textBuffer = new StringBuilder();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("channel".equalsIgnoreCase(qName)) {
            String id = attributes.getValue("id");
            currentChannelId = id != null ? id.trim().toLowerCase(Locale.ROOT) : "";
            return;
        }
        // Icons count only inside a channel element. The first valid icon per id wins, even across
        // repeated channel entries with the same id.
        if ("icon".equalsIgnoreCase(qName) && !currentChannelId.isEmpty()) {
            String src = attributes.getValue("src");
            String icon = src != null ? src.trim() : "";
            if (icon.startsWith("http://") || icon.startsWith("https://")) {
                if (!iconsByChannel.containsKey(currentChannelId)) {
                    iconsByChannel.put(currentChannelId, icon);
                }
            }
            return;
        }
        if ("programme".equalsIgnoreCase(qName)) {
            // Clearing the channel id stops icon elements inside a programme from being credited
            // to the last channel seen.
            currentChannelId = "";
            String ch = attributes.getValue("channel");
            String channelStr = ch != null ? ch.trim().toLowerCase(Locale.ROOT) : "";
            currentProgrammeChannel = channelStr;
            programStart = EpgLoader.parseXmltvTime(attributes.getValue("start"), calendar);
            programEnd = EpgLoader.parseXmltvTime(attributes.getValue("stop"), calendar);
            programTitle = "";
            programDesc = "";
            // A programme is kept only if it has a channel, a positive start and a stop after the
            // start. For example, start 1000 and stop 900 leaves inProgramme false, so its title
            // and desc are ignored.
            boolean valid = !currentProgrammeChannel.isEmpty() && programStart > 0 && programEnd > programStart;
            inProgramme = valid;
            return;
        }
        if (inProgramme) {
            // Only the first title and the first desc of a programme are captured, because later
            // ones fail the isEmpty check.
            if ("title".equalsIgnoreCase(qName) && programTitle.isEmpty()) {
                inTitle = true;
                textBuffer.setLength(0);
                return;
            } else if ("desc".equalsIgnoreCase(qName) && programDesc.isEmpty()) {
                inDesc = true;
                textBuffer.setLength(0);
                return;
            }
            return;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (inTitle || inDesc) {
            // SAX may deliver one element's text in several chunks, so the text is appended here
            // and read as a whole at the end tag.
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        if ("channel".equalsIgnoreCase(qName)) {
            currentChannelId = "";
            return;
        } else if (inTitle && "title".equalsIgnoreCase(qName)) {
            programTitle = textBuffer.toString().trim();
            inTitle = false;
            return;
        } else if (inDesc && "desc".equalsIgnoreCase(qName)) {
            programDesc = textBuffer.toString().trim();
            inDesc = false;
            return;
        } else if (!"programme".equalsIgnoreCase(qName)) {
            return;
        }
        // A programme with no title is dropped even when its times are valid.
        if (inProgramme && !programTitle.isEmpty()) {
            HashMap map = programmesByChannel;
            String str = currentProgrammeChannel;
            Object obj = map.get(str);
            List list = (List) obj;
            if (list == null) {
                list = new ArrayList();
                programmesByChannel.put(currentProgrammeChannel, list);
            }
            list.add(new Programme(programStart, programEnd, programTitle, programDesc));
        }
        // The flags are reset at each programme end so that no text after it is captured.
        inProgramme = false;
        inTitle = false;
        inDesc = false;
    }

}
