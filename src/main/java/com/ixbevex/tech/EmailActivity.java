/*
 * Builds a multi-attachment send intent and opens the system chooser for it. The recipient,
 * subject and body setters write into the intent at once, while AddAttachment only records a path,
 * type and name. ShowEmailForm then copies each attachment that still exists into a cache folder,
 * gathers file URIs for the copies, and merges their MIME types into one type for the intent.
 * Attachments must be added before ShowEmailForm. The list is never cleared, so a second call
 * copies the same files again.
 */
package com.ixbevex.tech;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.AttachmentItem;

public class EmailActivity {
    final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    ArrayList<AttachmentItem> items;

    public EmailActivity() {
        items = new ArrayList<AttachmentItem>();
    }

    public static String getMIMEcategory(String MIMEtype) {
        String category;
        if(MIMEtype != null) {
            category = MIMEtype.substring(0, MIMEtype.lastIndexOf("/", MIMEtype.length() - 1)) + "/*";
        }
        else {
            category = "*/*";
        }
        return category;
    }

    public void AddAttachment(String name, String type, String displayName) {
        AttachmentItem attachment = new AttachmentItem(this);
        attachment.path = name;
        attachment.mimeType = type;
        // With no display name, the last path segment is used: "/sdcard/logs/run.txt" gives
        // "run.txt".
        if(displayName == null || displayName.length() == 0) {
            displayName = new File(name).getName();
        }
        attachment.fileName = displayName;
        items.add(attachment);
    }

    public File GetCachePath() {
        File externalCacheDir = AndroidUtils.getActivity().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the public
        // Downloads folder is used instead.
        if(externalCacheDir == null) {
            externalCacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        return externalCacheDir;
    }
    
    public void SetBccRecipients(String[] recipients) {
        emailIntent.putExtra(Intent.EXTRA_BCC, recipients);
    }
    
    public void SetBody(String body, boolean HTML) {
        // The HTML flag is not used
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    }
    
    public void SetCcRecipients(String[] recipients) {
        emailIntent.putExtra(Intent.EXTRA_CC, recipients);
    }
    
    public void SetSubject(String subject) {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    
    public void SetToRecipients(String[] recipients) {
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
    }

    public void ShowEmailForm() {
        // setup emailIntent...
        String MIME = null;
        ArrayList<Uri> uris = new ArrayList<Uri>();

        // process the attachments that were added
        if(!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                AttachmentItem attachmentItem = items.get(i);
                File file = new File(attachmentItem.path);
                // Paths that no longer exist are skipped and have no effect on the MIME type.
                if (file.exists()) {
                    // attachment is a valid path so add it
                    String newMime = attachmentItem.mimeType;
                    if (MIME == null) {
                        // first attachment so use its mime type
                        MIME = newMime;
                    }
                    else if (!MIME.equals(newMime)) {
                      // compare to see if we can produce a meaningful generic mime
                      String general = getMIMEcategory(MIME);
                      if (general.equals(getMIMEcategory(newMime))) {
                        // equals... so use the generic mime
                        MIME = general;
                      }
                      else {
                        // totally different mime types, so set the type to be a mixed type
                        MIME = "multipart/mixed";
                      }
                    }

                    // copy the attachment into the cache folder
                    File tempFile = null;

                    try {
                        File downloadPath = GetCachePath();
                        // The copy is named by the display name, so two attachments with the same
                        // name overwrite each other in the cache folder.
                        tempFile = new File(downloadPath, attachmentItem.fileName);
                        // try-with-resources closes both streams even when a read or write throws.
                        // The IOException then reaches the catch below and the attachment is
                        // skipped.
                        try (InputStream input = new FileInputStream(new File(attachmentItem.path));
                             OutputStream output = new FileOutputStream(tempFile)) {
                            byte buffer[] = new byte[8192];
                            int count;
                            while ((count = input.read(buffer)) > 0) {
                                output.write(buffer, 0, count);
                            }
                        }
                    } catch (IOException e) {
                        // A copy that failed is not attached.
                        continue;
                    }

                    uris.add(Uri.fromFile(tempFile));
                }
            }
        }
        
        // Only successful copies count here. With none, the intent is sent as text/plain with no
        // stream extra.
        if(uris.size() > 0) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            emailIntent.setType(MIME);
        }
        else {
            emailIntent.setType("text/plain");
        }
        AndroidUtils.getActivity().startActivity(Intent.createChooser(emailIntent, "Send support email..."));
    }
}
