/*
 * Opens the Android share chooser for plain text built from an optional text, URL and subject, and
 * tells Unity when the chooser returns. Share packs the arguments into a ShareItem, and shareItem
 * builds the SEND intent from it. The host activity must route onActivityResult here; that method
 * matches the private request code and sends an empty OnShare message to the NativeShareBridge
 * object.
 */
package com.welnerio.mobile;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class NativeShare {

    private static final String MIME_TYPE = "text/plain";
    private static final int NATIVE_SHARE_REQUEST = 192736710;
    private static final String TAG = "NativeShare";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NATIVE_SHARE_REQUEST) {
            Log.d(TAG, "OnActivityResult: " + resultCode);
            // The result code is only logged, so Unity gets the same empty message whether the
            // share completed or was cancelled.
            UnityPlayer.UnitySendMessage("NativeShareBridge", "OnShare", "");
        }
    }

    public static void Share(String text, String url, String subject) {
        ShareItem item = new ShareItem(text, url, subject);
        shareItem(item);
    }

    private static void shareItem(ShareItem item) {
        Log.d(TAG, "Share: " + item);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(MIME_TYPE);

        // Text "Hi" with URL "u" gives "Hi\nu"; when both are null, no EXTRA_TEXT is set.
        if (item.getText() != null && item.getUrl() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getText() + "\n" + item.getUrl());
        } else if (item.getText() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getText());
        } else if (item.getUrl() != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.getUrl());
        }

        if (item.getSubject() != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getSubject());
        }

        // The chooser title falls back from subject to text to an empty string.
        Intent chooserIntent = Intent.createChooser(shareIntent, item.getSubject() != null ? item.getSubject() : item.getText() != null ? item.getText() : "");
        UnityPlayer.currentActivity.startActivityForResult(chooserIntent, NATIVE_SHARE_REQUEST);
    }

    private static class ShareItem {
        private final String text;
        private final String url;
        private final String subject;

        public ShareItem(String text, String url, String subject) {
            this.text = text;
            this.url = url;
            this.subject = subject;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public String getSubject() {
            return subject;
        }

        @Override
        public String toString() {
            StringBuilder string = new StringBuilder();
            string.append("ShareItem{");

            if (text != null) {
                string.append("text: ").append(text);
            }

            if (url != null) {
                string.append("url: ").append(url);
            }

            if (subject != null) {
                string.append("subject: ").append(subject);
            }

            string.append("}");

            return string.toString();
        }
    }
}
