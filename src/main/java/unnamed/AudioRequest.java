/*
 * Builds an XML message-composition request from PersistentStore globals (recipients, text, an
 * optional audio clip, subject and a reply or forward id) and sends it through the inherited
 * RequestHandler POST. The constructor builds postData at once, so the globals must be set before
 * the object is created. When "$audio$" is set, doPost checks that audio data exists, posts the
 * message, then posts the audio store to an address read from the response. Globals are cleared
 * only after every step succeeds, while the session id and object cache are reset in every case.
 */
package unnamed;

/**
 * Specialization for doPost on top of RequestHandler to send out
 * a sound clip as well
 */
public final class AudioRequest extends RequestHandler {

    /** Create audio request */
    public AudioRequest (int kind) {
        super();
        this.handlerType = kind;
        // postData is fixed here; later changes to the globals are not seen unless buildPostData
        // runs again.
        buildPostData();
    }


    /**
     * Compose the POST data
     */
    public final void buildPostData() {
        boolean hasAudio = (PersistentStore.getGlobal("$audio$") != null);
        StringBuffer mc = new StringBuffer ();
        String k,v;
        // Column 0 of each mapping row is the type code and column 1 the global key; only keys
        // holding a value yield an rc element.
        for (int i = 0; i < AppConstants.recipientFieldMappings.length; ++i) {
            k = AppConstants.recipientFieldMappings[i][1];
            v = PersistentStore.getGlobal(k);
            if ( v != null ) {
                mc.append(
                  StringUtil.replaceAttribute(
                    StringUtil.replaceAttribute(
                      "<rc t=\"$type$\"><el>$emails$</el></rc>",
                        "$emails$", v),
                          "$type$", AppConstants.recipientFieldMappings[i][0]));
            }
        }  /* for */

        String textcontent = PersistentStore.getGlobal("$textcontent$");
        // Each "]]>" in the text is split across two CDATA sections, so "a]]>b" becomes
        // "a]]]]><![CDATA[>b" and the section cannot end early.
        if ( textcontent != null )
            mc.append(StringUtil.replaceAll("<c t=\"t\" f=\"p\"><![CDATA[$textcontent$]]></c>", "$textcontent$",
                      StringUtil.replaceAll(textcontent, "]]>", "]]]]><![CDATA[>")));
        if ( hasAudio )
            mc.append(StringUtil.replaceAttribute("<c t=\"a\" f=\"$audiofmt$\" ph=\"1\" />",
                                "$audiofmt$", AudioAttachment.getSendFormat()
                             ));
        String subject = null;
        if ( hasAudio )
            subject = PersistentStore.getGlobal("$subj2$");
        else
            subject = PersistentStore.getGlobal("$subj$");

        // The template keeps $rs$, $origidattr$ and $mc$ as placeholders, which the following
        // steps fill in.
        subject = StringUtil.replaceAttribute(
                    RequestHandler.expandKeys("<mc s=\"$subject$\" f=\"$da2$\" rs=\"$rs$\" mb=\"deliver,sent\" $origidattr$>$mc$</mc>", AppConstants.fromPlaceholders),
                    "$subject$", subject);

        // the rs attribute, taken from the settings when audio is sent
        String mb = "n";
        // Without audio, rs stays "n"; with audio the setting default is stored as a global, so
        // later builds reuse it.
        if ( hasAudio ) {
            mb = PersistentStore.getGlobal("$rs$");
            if ( mb == null) {
                mb = RequestHandler.getSettings().getAttribute("rs", "n");
                PersistentStore.setGlobal("$rs$", mb);
            }
        }

        // insert the rs attribute
        subject = StringUtil.replaceAttribute(subject, "$rs$", mb);

        // reply ("ar") or forward ("a") attribute
        boolean fwd = (PersistentStore.getGlobal("$fwd$") != null);
        k = PersistentStore.getGlobal("$origid$");
        String origid = null;   // This is a reply whenever it exists
        // For the id 42, a reply gives ar="42" and a forward gives a="42".
        if ( k != null ) {
            StringBuffer buf = new StringBuffer(20);
            buf.append('a');
            if ( !fwd ) buf.append('r');
            buf.append('=').append('"').append(StringUtil.escapeXml(k)).append('"');
            origid = buf.toString();
        }

        // Add msgbuilder command and mc-Part
        subject = StringUtil.replaceAll(subject, "$origidattr$", origid);
        subject = StringUtil.replaceAll(subject, "$mc$", mc.toString());
        this.postData = StringUtil.addXmlDeclaration(subject);
    }  /* buildPostData */


    /** Perform the POST. Reimplementation sends audio data in a second one */
    public final boolean doPost () throws Exception {
        // Fails with code 57 before any request is sent when the audio marker is set but no audio
        // data is present.
        if ( PersistentStore.getGlobal("$audio$") != null ) {
            AudioAttachment audio = RequestHandler.getAudio();
            if ( audio == null || !audio.hasAudio() ) {
                this.errorMessage = "No Audio data found";
                this.errorCode = 57;
                this.success = false;
                return false;
            }
        }

        boolean ok = super.doPost();
        String locMarker = PersistentStore.getGlobal("$audio$");
        // restored when done
        String oldSessionId = RequestHandler.sessionId;
        try {
            if ( ok && locMarker != null ) {
                // The first response's CDATA holds the upload address without its scheme.
                String cdata = StringUtil.extractCData(this.responseBody);
                Logger.assertTrue(cdata != null,
                    "CDATA not found in response hdr " + this.responseBody);
                this.url = "http://" + cdata;

                PersistentStore audio = RequestHandler.getAudio();
                // Another session is used
                RequestHandler.sessionId = null;
                super.executeRequest("POST", audio, null);
                parseResponse();

                // Audio data is deleted once the upload response is parsed, whether or not it
                // succeeded.
                audio.deleteAllData();

                ok = ok && this.success;
            }
            // On failure the globals stay, so a request built afterwards sees the same input.
            if ( ok )
                PersistentStore.clearGlobals();
            return ok;
        } finally {
            RequestHandler.sessionId = oldSessionId;
            RequestHandler.clearObjectCache();
        }
    }  /* doPost */

    public static void _touch() {}
}
