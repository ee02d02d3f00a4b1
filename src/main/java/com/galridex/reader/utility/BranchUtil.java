package com.galridex.reader.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.ziaias.courses.R;

/**
 * Shares store items and news or blog pages. The link is the web-store address of the item
 * (https://{org domain}/store/{type}/description/{webUrlId}, the same links the app opens as deep
 * links), sent through the system share sheet.
 */
public class BranchUtil {

    private static final String SHARE_CHOOSER_TITLE = "Share via";

    public void shareProductLinkWithBranch(Activity activity, String title, String webUrlId, String type, String thumbnailUrl) {
        if (activity == null || webUrlId == null || webUrlId.isEmpty()) {
            return;
        }
        String link = "https://" + getOrgDomain(activity) + "/store/" + type + "/description/" + webUrlId;
        share(activity, title, title + "\n" + link);
    }

    /**
     * Shares a news link or a blog post. A blog post's url is its page name (or, missing that, its
     * id), linked at https://{org domain}/blog/{name}, the address the app opens it at.
     */
    public void shareNewsLinkUpdated(Activity activity, String newsId, String url, String title, String cleanRegex,
                                     String pubDate, String channel, String type, boolean isFromBlog, boolean isCover) {
        if (activity == null) {
            return;
        }
        String link = url;
        if ((link == null || link.isEmpty()) && isFromBlog) {
            link = newsId;
        }
        if (isFromBlog && link != null && !link.isEmpty()) {
            link = "https://" + SessionUtility.getInstance(activity).getOrgDomainName() + "/blog/" + link;
        }
        if (link == null || link.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        String subject = title == null ? "" : title;
        share(activity, subject, subject.isEmpty() ? link : subject + "\n" + link);
    }

    private String getOrgDomain(Activity activity) {
        String domain = activity.getString(R.string.org_domain_name).trim();
        if (domain.isEmpty()) {
            domain = SessionUtility.getInstance(activity).getOrgDomainName();
        }
        return domain;
    }

    private void share(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(intent, SHARE_CHOOSER_TITLE));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }
}
