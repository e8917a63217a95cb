package com.cydara.mmi.ink.data;

import android.util.Base64;

import com.cydara.mmi.log.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class holds all the data pertaining to ink.
 */
public final class InkData {

    /** The ink id. */
    private String inkId;

    /** The inkml. */
    private String inkml;

    /** The smil. */
    private String smil;

    /** The audio list. */
    private Vector audioList = new Vector();

    /** The stroke list. */
    private Vector strokeList = new Vector();

    /** The title. */
    private String title;

    /** The status. */
    private String status;

    /** The image data. */
    private byte[] imageData;

    /** The thumbnail. */
    private byte[] thumbnail;

    /** The display msg. */
    private String displayMsg;

    /** The logger. */
    private Logger logger;

    /**
     * Instantiates a new ink data.
     * 
     * @param logger
     *            The logger.
     */
    public InkData(final Logger logger) {
        // Starts with empty audio and stroke lists and no id.
        this.logger = logger;
    }

    /**
     * Instantiates a new ink data.
     */
    public InkData(final String inkId, final Logger logger) {
        this.inkId = inkId;
        this.logger = logger;
    }

    /**
     * Builds the inkml.
     * 
     * @param width
     *            The width.
     * @param height
     *            The height.
     * @return String The inkml as String.
     */
    public String buildInkml(int width, int height) {
        String inkmlData = null;
        StringBuffer buffer = new StringBuffer();
        String newLine = System.getProperty("line.separator");
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>").append(newLine).append(
                "<inkml:ink xmlns:inkml=\"http://www.w3.org/2003/InkML\">")
                .append(newLine);
        StringBuffer buf = new StringBuffer();
        StringBuffer boxes = new StringBuffer();
        TraceInfo traceInfo;
        // The context is written only once, on the first stroke, and all traces point at ct_0.
        int ctxId = -1;
        int brushId = -1;
        String context = null;
        int size = strokeList.size();
        Hashtable uniqueCtx = new Hashtable();
        // With no strokes, null is returned and the stored inkml is left as it was.
        if (size != 0) {
            buf.append("\t<inkml:definitions>").append(newLine);

            for (int i = 0; i < size; i++) {
                traceInfo = (TraceInfo) strokeList.get(i);
                if (context == null) {
                    context = "ct_0";
                    buf.append("\t\t<inkml:context xml:id=\"ct_0\" >").append(
                            newLine);
                    buf.append("\t\t\t <inkml:inkSource xml:id=\"inksrc_0\" >")
                            .append(newLine);
                    buf.append("\t\t\t\t<inkml:traceFormat>").append(newLine);

                    // The X and Y maximums are the given width and height.
                    buf.append(
                            "\t\t\t\t\t<inkml:channel name=\"X\" type=\"integer\" max=\"")
                            .append(width).append("\" units=\"dev\"/>")
                            .append(newLine);
                    buf.append(
                            "\t\t\t\t\t<inkml:channel name=\"Y\" type=\"integer\" max=\"")
                            .append(height).append("\" units=\"dev\"/>")
                            .append(newLine);
                    buf.append("\t\t\t\t</inkml:traceFormat>").append(newLine);
                    buf.append("\t\t\t\t<inkml:channelProperties>").append(
                            newLine);
                    buf
                            .append("\t\t\t\t\t<inkml:channelProperty channel=\"X\" name=\"resolution\" value=\"0\" units=\"1/dev\"/> ")
                            .append(newLine);
                    buf.append(

                    "\t\t\t\t\t<inkml:channelProperty channel=\"Y\" name=\"resolution\" value=\"0\" units=\"1/dev\"/>")
                            .append(newLine);
                    buf.append("\t\t\t\t</inkml:channelProperties>").append(
                            newLine);
                    buf.append("\t\t\t</inkml:inkSource>").append(newLine);
                    buf.append("\t\t</inkml:context>").append(newLine);
                    ctxId = i;
                    // Written only once, with ctxId 0.
                    uniqueCtx.put("ct_", "" + ctxId);
                }

                // Each stroke gets its own brush, named by its list index, for example br_0 and
                // br_1.
                brushId = i;
                uniqueCtx.put("br_" + brushId, "" + brushId); // appending br_ to guarantee uniqueness of key

                buf.append("\t\t<inkml:brush xml:id=\"br_").append(brushId)
                        .append("\">").append(newLine);
                buf.append("\t\t\t<inkml:brushProperty ");
                // The TraceInfo field named bitDepth supplies the brush color, as six hex digits
                // via toHexColor.
                buf.append("name=\"color\" value=\"#").append(
                        InkUtil.toHexColor(traceInfo.bitDepth, logger))
                        .append("\"");
                buf.append(" />").append(newLine);
                buf.append("\t\t\t<inkml:brushProperty ");
                // Brush width comes from sampleRate and style from channelCount, as the fields
                // stand.
                buf.append("name=\"width\" value=\"")
                        .append(traceInfo.sampleRate).append("\" units=\"dev\"");
                buf.append(" />").append(newLine);
                buf.append("\t\t\t<inkml:brushProperty ");
                buf.append("name=\"style\" value=\"")
                        .append(traceInfo.channelCount).append("\" ");

                buf.append(" />").append(newLine);
                buf.append("\t\t</inkml:brush>").append(newLine);

                // Traces are collected apart from the definitions so they follow the closing
                // definitions tag; label gives duration and unit gives timeOffset.
                boxes.append("\t<inkml:trace contextRef=\"#").append(context)
                        .append("\" brushRef=\"#br_").append(brushId)
                        .append("\" duration=\"").append(traceInfo.label)
                        .append("\" timeOffset=\"").append(traceInfo.unit)
                        .append("\" >").append(traceInfo.traceData).append(
                                "</inkml:trace>").append(newLine);
            }
            buf.append("\t</inkml:definitions>").append(newLine);
            // Traces must come after definitions because they refer to the brush and context ids
            // by reference.
            buffer.append(buf).append(boxes).append("</inkml:ink>");
            inkmlData = buffer.toString();
            this.inkml = inkmlData;
        }
        return inkmlData;

    }

    /**
     * Parses the traces.
     * 
     * @param audio
     *            the audio.
     * @return Vector
     */
    public Vector parseTraces(boolean audio) {
        Vector vec = null;
        // With no smil set, null is returned; parse errors are logged and also give null.
        if (this.smil != null) {
            try {
                SmilHandler handler = new SmilHandler(true, this, logger);
                handler.parse();
                vec = handler.getEntries();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return vec;
    }

    /**
     * Adds the audio.
     * 
     * @param audioInfo
     *            The audioInfo.
     */
    public void addAudio(InkAudio audioInfo) {
        audioList.add(audioInfo);
    }

    /**
     * Adds the stroke.
     * 
     * @param traceInfo
     *            the traceInfo.
     */
    public void addStroke(TraceInfo traceInfo) {
        strokeList.add(traceInfo);
    }

    /**
     * Sets the ink id.
     * 
     * @param inkId
     *            the inkId.
     */
    public void setInkId(String inkId) {
        this.inkId = inkId;
    }

    /**
     * Sets the image.
     * 
     * @param data
     *            the data.
     */
    public void setImageData(byte[] data) {
        this.imageData = data;
        logger.debug("InkData : setImage() : imageData.size=%s",
                (data != null ? "" + data.length : null));
    }

    /**
     * Removes the last stroke.
     * 
     * @return boolean If removed , return true, else false.
     */
    public boolean removeLastStroke() {
        boolean isStrokeRemoved = false;
        if (this.strokeList.size() > 0) {
            // Strokes are dropped from the end, so repeated calls undo strokes in reverse order.
            this.strokeList.removeElementAt(strokeList.size() - 1);
            isStrokeRemoved = true;
        }
        return isStrokeRemoved;
    }

    /**
     * Builds the smil.
     * 
     * @param width
     *            The width.
     * @param height
     *            The height.
     * @return String The buffer containing the smil data.
     */
    public String buildSmil(int width, int height) {
        StringBuffer buffer = new StringBuffer();
        // The layout root carries the given width and height; every media element uses region
        // main.
        buffer
                .append("<smil>")
                .append("\n")
                .append("\t").append("<head>").append(
                        "\n").append("\t")
                .append("\t").append("<layout>")
                .append("\n") // start layout
                .append("\t").append("\t").append(
                        "\t").append(
                        "<root-layout width=\"" + width + "\" height=\""
                                + height + "\" />" + "\n") // root
                                                           // layout
                .append("\t").append("\t").append(
                        "</layout>").append("\n") // end layout
                .append("\t").append("</head>").append(
                        "\n").append("\t").append(
                        "<body>").append("\n").append(
                        "\t")
                .append("<par>").append("\n").append(
                        "\t").append("\t");
        // Each audio clip gets begin and dur from its startTime and duration fields.
        for (int i = 0; i < audioList.size(); i++) {
            InkAudio audio = (InkAudio) audioList.elementAt(i);
            buffer.append("<audio src=\"").append(audio.name).append(
                    "\" begin=\"").append(audio.startTime)
                    .append("\" dur=\"").append(audio.duration).append(
                            "\" " + " region=\"main\" />");
            buffer.append("\n");

            buffer.append("\t").append("\t");
        }
        // The image and inkml names match the file names in buildFilesXml.
        buffer.append("<img src=\"").append("image.jpg").append(
                "\" region=\"main\" />");

        buffer.append("\n").append("\t").append("\t");
        buffer.append("<ref src=\"").append("inkml.xml").append(
                "\" type=\"application/inkml+xml\""
                        + " region=\"main\" />");
        buffer.append("\t").append("\t");
        buffer.append("\n")
                .append("\t").append("</par>").append(
                        "\n").append("\t").append(
                        "</body>").append("\n").append("</smil>");
        // The result is stored so parseTraces can use it.
        this.smil = buffer.toString();
        return smil;
    }

    /**
     * Gets the strokes.
     * 
     * @return Vector The strokes vector.
     */
    public Vector getStrokes() {
        return strokeList;
    }

    /**
     * Sets the display msg.
     * 
     * @param displayMsg
     *            The displayMsg to set.
     */
    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    /**
     * Sets the thumbnail.
     * 
     * @param thumbnail
     *            The thumbnail to set.
     */
    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Gets the stroke count.
     * 
     * @return int
     */
    public int getStrokeCount() {
        int size = 0;
        // Returns 0 for an empty list as well.
        if (strokeList != null && strokeList.size() > 0) {
            size = strokeList.size();
        }
        return size;
    }

    /**
     * Sets the smil.
     * 
     * @param smil
     *            The smil to set.
     */
    public void setSmil(String smil) {
        this.smil = smil;
    }

    /**
     * Gets the audio count.
     * 
     * @return int
     */
    public int getAudioCount() {
        int size = 0;
        if (audioList != null && audioList.size() > 0) {
            size = audioList.size();
        }
        return size;
    }

    /**
     * Sets the inkml.
     * 
     * @param inkml
     *            The inkml to set.
     */
    public void setInkml(String inkml) {
        this.inkml = inkml;
    }

    /**
     * Gets the ink id.
     * 
     * @return String The inkId.
     */
    public String getInkId() {
        return inkId;
    }

    /**
     * Sets the title.
     * 
     * @param title
     *            The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the display msg.
     * 
     * @return String The displayMsg.
     */
    public String getDisplayMsg() {
        return displayMsg;
    }

    /**
     * Sets the status.
     * 
     * @param status
     *            The status to set.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets the audio data from base64.
     * 
     * @param audioXml
     *            The audioXml base64 to set.
     */
    public void setAudioFromXml(String audioXml) {
        // Text that is null or reads "null", in any case and with whitespace trimmed, is skipped
        // and adds no audio.
        if (audioXml == null || audioXml.trim().equalsIgnoreCase("null")) {
            logger.debug("InkHandler : setAudioDataFromBase64 : unable to process : audioXml = %s", audioXml);
            return;
        }
        logger
                .debug(
                        "InkHandler : setAudioDataFromBase64 : parsing : audioXml = %s",
                        audioXml);
        int start = 0;
        int end = 0;
        boolean hasMore = true;
        int fileNameStart;
        int fileNameEnd;
        int fileDataStart;
        int fileDataEnd;
        String fileName = null;
        String fileData = null;
        // Each pass reads one filename and data pair and then searches on from the end of the data
        // tag.
        while (hasMore && start < audioXml.length()) {
            fileNameStart = audioXml.indexOf("<filename>",
                    end);
            fileNameEnd = audioXml
                    .indexOf("</filename>", fileNameStart);
            // The loop ends at the first missing or unclosed filename tag, so trailing text is
            // ignored.
            if (fileNameStart == -1 || fileNameEnd == -1) {
                hasMore = false;
            } else {
                // the tag lengths are skipped: <filename> 10, </filename> 11, <data> 6, </data> 7
                fileName = audioXml.substring(fileNameStart
                        + 10, fileNameEnd);
                // A filename with no following data tag makes indexOf give -1, so the substring
                // throws.
                fileDataStart = audioXml.indexOf("<data>",
                        fileNameEnd + 11);
                fileDataEnd = audioXml.indexOf("</data>",
                        fileDataStart);
                fileData = audioXml.substring(fileDataStart
                        + 6, fileDataEnd);
                end = fileDataEnd + 7;
                logger
                        .debug(
                                "InkHandler : parseAudioXml : audio : name = %s, audio.base64 = %s",
                                fileName, fileData);
                // Parsed clips keep startTime and duration at 0.
                byte[] data = Base64.decode(fileData, Base64.DEFAULT);
                if (data != null) {
                    logger.debug("Audio length = %s", data.length);
                } else {
                    logger
                            .debug("Audio length : unable to covert audio base64 to bytearray : null ");
                }
                InkAudio audio = new InkAudio();
                audio.data = data;
                audio.name = fileName;
                // Appends to the existing list, so calling this twice keeps duplicate clips.
                audioList.add(audio);
                start = end;
                if (end >= audioXml.length()) {
                    hasMore = false;
                }
            }
        }
        logger
                .debug(
                        "InkHandler : parseAudioXml() : after parse done : total audio available  %d",
                        audioList.size());
    }

    /**
     * Gets the image data.
     * 
     * @return byte[]
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Gets the smil.
     * 
     * @return String
     */
    public String getSmil() {
        return smil;
    }

    /**
     * Sets the image base64.
     * 
     * @param imageBase64
     *            The imageBase64 to set.
     */
    public void setImageBase64(String imageBase64) {
        // The stored bytes replace any earlier image.
        this.imageData = Base64.decode(imageBase64, Base64.DEFAULT);
    }

    /**
     * Gets the inkml.
     * 
     * @return String
     */
    public String getInkml() {
        return inkml;
    }

    /**
     * Sets the thumbnail base64.
     * 
     * @param thumbnailBase64
     *            the thumbnailBase64.
     */
    public void setThumbnailBase64(String thumbnailBase64) {
        logger.debug("thumbnailBase64Data : %s", thumbnailBase64);
        this.thumbnail = Base64.decode(thumbnailBase64, Base64.DEFAULT);
    }

    /**
     * Returns the first clip with that exact name, or null; a clip with a null name throws here.
     */
    protected InkAudio findAudioByName(String audioName) {
        InkAudio audio;
        for (int i = 0; i < audioList.size(); i++) {
            audio = (InkAudio) audioList.elementAt(i);
            // Case sensitive match.
            if (audio.name.equals(audioName)) {
                return audio;
            }
        }
        return null;
    }

    /**
     * Gets the ink data as a JSON string: id, thumbnail, display message and status.
     * 
     * @return String The JSON text, or null if it cannot be built.
     */
    public String getInkData() {
        try {
            return InkUtil.toJsonFromInkData(this).toString();
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Gets the title.
     * 
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the status.
     * 
     * @return String
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets the imageAsBase64.
     * 
     * @return String
     */
    public String getImageAsBase64() {
        // Returns null when no image is set.
        logger.debug("InkData : getImageAsBase64() : imageData.size=%s",
                (imageData != null ? "" + imageData.length : null));
        String base64 = null;
        if (imageData != null) {
            base64 = Base64.encodeToString(imageData, Base64.DEFAULT);
        }
        logger
                .debug(
                        "InkData : getImageAsBase64() : base64 imageData.size=%s",
                        (base64 != null ? "" + base64.length() : null));
        return base64;
    }

    /**
     * Gets the thumbnail base64.
     * 
     * @return String
     */
    public String getThumbnailBase64() {
        String base64 = null;
        if (thumbnail != null) {
            base64 = Base64.encodeToString(thumbnail, Base64.DEFAULT);
        }
        return base64;
    }

    /**
     * Builds the audio xml.
     * 
     * @return String
     */
    public String buildAudioXml() {
        StringBuffer audioXml = new StringBuffer();
        if (audioList != null) {
            InkAudio audio;
            for (int i = 0; i < audioList.size(); i++) {
                audio = (InkAudio) audioList.get(i);
                // Writes the "< file>" and "< /file>" markers with a space; setAudioFromXml reads
                // only the filename and data tags, so it parses this output.
                audioXml.append("< file>");
                audioXml.append("<filename>").append(audio.name).append(
                        "</filename>");
                audioXml.append("<data>").append(
                        Base64.encodeToString(audio.data, Base64.DEFAULT))
                        .append("</data>");
                audioXml.append("< /file>");
            }
        }
        logger.debug("Audio data as base 64 : %s", audioXml);
        return audioXml.toString();
    }

    /**
     * Gets the audio list.
     * 
     * @return Vector
     */
    public Vector getAudioList() {
        return audioList;
    }

    /**
     * Log audio info.
     */
    public void logAudioInfo() {
        InkAudio audio;
        for (int i = 0; i < audioList.size(); i++) {
            audio = (InkAudio) audioList.elementAt(i);
            // Throws for a clip with null data; startTime is shown as a date in milliseconds since
            // the epoch.
            logger.debug(
                    "audio id= %s duration=%s size=%s  Begin :%s ", new Object[] { audio.name,
                            audio.duration, audio.data.length,
                            new Date(audio.startTime).toString() });
        }
    }

    /**
     * Gets the inkml text.
     * 
     * @return String
     */
    public String getInkmlText() {
        return inkml;
    }

    /**
     * Builds the files xml.
     * 
     * @return String
     */
    public String buildFilesXml() {
        // Fixed order: image, thumbnail, inkml, audio clips, then smil.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<files>");
        buffer.append("< file>");
        buffer.append("<filename>").append("image.jpg")
                .append("</filename>");
        // A missing image, thumbnail, inkml or smil is written as the text "null".
        buffer.append("<data>").append(getImageAsBase64()).append("</data>");
        buffer.append("< /file>");

        buffer.append("< file>");
        buffer.append("<filename>").append("thumbnail.jpg").append(
                "</filename>");
        buffer.append("<data>").append(getThumbnailBase64()).append("</data>");
        buffer.append("< /file>");

        buffer.append("< file>");
        buffer.append("<filename>").append("inkml.xml")
                .append("</filename>");
        buffer.append("<data>").append(inkml).append("</data>");
        buffer.append("< /file>");
        buffer.append(buildAudioXml());
        buffer.append("< file>");
        buffer.append("<filename>").append("smilfile.smil").append(
                "</filename>");
        buffer.append("<data>").append(smil).append("</data>");
        buffer.append("< /file>");

        buffer.append("</files>");
        return buffer.toString();
    }

    /**
     * Gets the part count: one for strokes, one for audio.
     * 
     * @return part count
     */
    public int getPartCount() {
        // Returns 0, 1 or 2; it counts whether strokes and audio exist, not how many there are.
        int count = 0;
        if (strokeList != null && strokeList.size() > 0) {
            count = count + 1;
        }
        if (audioList != null && audioList.size() > 0) {
            count = count + 1;
        }
        return count;
    }
}
