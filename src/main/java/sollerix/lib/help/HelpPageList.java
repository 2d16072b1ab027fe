/*
 * Builds the ordered list of help sections: a downloaded-files section, a user-info section, then
 * sections split out of userHtml at each divHeader div. The first two appear only when their data
 * exists. HelpPagerAdapter.setPageList turns each section into one pager page.
 */
package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.DownloadCache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class HelpPageList extends ArrayList<HelpSection> {

    public HelpPageList(String userHtml) {
        Context context = AppBase.getContext();

        DownloadCache.DownloadList userFiles = DownloadCache.loadUserFiles();
        // The section is added only when at least one downloaded file exists, and rows for files
        // missing on disk are left out.
        if (userFiles != null && userFiles.anyFileExists()) {
            String html = "";
            html += "<br/><br/>";
            html += "<div style=\"width:100%;\">";
            html += "<table style=\"margin:auto;\" cellspacing=\"10\" cellpadding=\"0\">";

            for (DownloadCache.DownloadItem item : userFiles) {
                File file = item.getFile();
                if (file.exists()) {
                    String path = file.getAbsolutePath();
                    String name = item.getName();
                    html += "<tr>";
                    html += "<td class=\"pdfButton\">" + "<a href=\"" + "file://" + path + "\">" + "<span>" + name + "</span>" + "</a>" + "</td>";
                    html += "</tr>";
                }
            }
            html += "</table>";
            html += "</div>";

            HelpSection section = new HelpSection(context.getString(R.string.label_files), "user_files");
            section.setBody(html);
            super.add(section);
        }

        String userData = DownloadCache.readUserData();
        if (userData != null && userData.length() > 0) {
            HelpSection section = new HelpSection(context.getString(R.string.label_user_info), "user_data");
            section.setBody(userData);
            super.add(section);
        }

        // Splits userHtml into sections. E.g. `<div class="divHeader" id="a">A</div>x<div
        // class="divHeader" id="b">B</div>y` yields section a/A with body "x" and section b/B with
        // body "y".
        if (userHtml != null && userHtml.length() != 0) {
            int iIdx = userHtml.indexOf("<div class=\"divHeader\"");
            while (iIdx >= 0) {
                // The header runs from the start of the remaining text through its first closing
                // div; the loop stops when there is none.
                int iEnd = userHtml.indexOf("</div>");
                if (iEnd < 0) {
                    break;
                }
                String html = userHtml.substring(0, iEnd + "</div>".length());
                userHtml = userHtml.substring(iEnd + "</div>".length());

                HelpSection section = new HelpSection(html);
                super.add(section);

                iIdx = userHtml.indexOf("<div class=\"divHeader\"");
                // The body runs up to the next header, or to the end of the text for the last
                // section.
                if (iIdx < 0) {
                    section.setBody(userHtml);
                } else {
                    section.setBody(userHtml.substring(0, iIdx));
                    userHtml = userHtml.substring(iIdx);
                }
            }
        }

    }

}
