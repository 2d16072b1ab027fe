/*
 * Holds one help page's id, title and body HTML. The one-argument constructor parses a header like
 * <div class="divHeader" id="maps">Maps</div> into id "maps" and title "Maps". When a piece is
 * missing, that field and every later one stay "". setBody fills in the body afterwards.
 */
package sollerix.lib.help;

public class HelpSection {
    private String sectionId;
    private String title;
    private String body;

    public HelpSection(String header) {
        this.sectionId = "";
        this.title = "";
        this.body = "";

        String html = header;
        int iIdx = header.indexOf("id=\"");
        if (iIdx < 0) {
            return;
        }
        iIdx += "id=\"".length();
        html = html.substring(iIdx);

        iIdx = html.indexOf("\"");
        if (iIdx < 0) {
            return;
        }
        this.sectionId = html.substring(0, iIdx);

        // The title is the text between the first ">" and the next "<".
        iIdx = header.indexOf(">");
        if (iIdx < 0) {
            return;
        }
        html = header.substring(iIdx + 1);

        iIdx = html.indexOf("<");
        if (iIdx < 0) {
            return;
        }
        this.title = html.substring(0, iIdx);
    }

    public HelpSection(String title, String sectionId) {
        this.title = title;
        this.sectionId = sectionId;
        this.body = "";
    }

    public String getSectionId() {
        return this.sectionId;
    }

    public void setBody(String value) {
        this.body = value;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return this.body;
    }

}
