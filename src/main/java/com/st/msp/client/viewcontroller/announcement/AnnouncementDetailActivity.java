/*
 * Shows one announcement that arrives as a serialized extra, with its title, release time and HTML
 * body, plus buttons for the previous and next announcement. The static
 * goToAnnouncementDetailActivity fetches a message by id on a background thread under a progress
 * dialog, then starts this activity with the result. The previous and next buttons call it with
 * closeCurrentActivity set to true, so stepping through announcements finishes this screen instead
 * of stacking a new one on top of it.
 */
package com.st.msp.client.viewcontroller.announcement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.AnnouncementContent;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.conn.AnnouncementConn;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.CommonActivity;
import com.st.msp.client.viewcontroller.CommonWidgetInit;

public class AnnouncementDetailActivity extends CommonActivity {

    /**
     * Intent extra key for the AnnouncementContent; the launcher below writes it and onCreate
     * reads it.
     */
    public static final String FLAG_ANNOUNCEMENT_CONTENT = "flag_announcement_content";

    private ImageButton preAnnouncement;

    private ImageButton nextAnnouncement;

    private AnnouncementContent announcementContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.announcement_content_item);
        // Precondition: the starting intent carries this extra, because every later line
        // dereferences announcementContent.
        announcementContent = (AnnouncementContent) getIntent().getSerializableExtra(FLAG_ANNOUNCEMENT_CONTENT);
        CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
        // Without a message type the layout's default title stays.
        if (announcementContent.getMessageType() != null) {
            CommonWidgetInit.setCommonTitle(this, announcementContent.getMessageType());
        }
        widgetInit();
    }

    private void widgetInit() {
        TextView titleView = (TextView) findViewById(R.id.title);
        TextView timeView = (TextView) findViewById(R.id.release_time);
        preAnnouncement = (ImageButton) findViewById(R.id.pre_announcement);
        nextAnnouncement = (ImageButton) findViewById(R.id.next_announcement);
        titleView.setText(announcementContent.getTitle());
        timeView.setText(announcementContent.getReleaseTime());
        TextView contentView = (TextView)findViewById(R.id.content);
        // The body is HTML, so it is rendered as styled text rather than shown as raw markup.
        contentView.setText(Html.fromHtml(announcementContent.getContent()));
        // A previous id of -1 means there is no earlier message; GONE hides the button and removes
        // the space it takes.
        if (announcementContent.getPreviousMessageId() == -1) {
            preAnnouncement.setVisibility(View.GONE);
        } else {
            preAnnouncement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true finishes this instance once the neighbouring announcement has
                    // opened.
                    goToAnnouncementDetailActivity(AnnouncementDetailActivity.this, announcementContent.getPreviousMessageId(), true);
                }
            });
        }

        if (announcementContent.getNextMessageId() == -1) {
            nextAnnouncement.setVisibility(View.GONE);
        } else {
            nextAnnouncement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToAnnouncementDetailActivity(AnnouncementDetailActivity.this, announcementContent.getNextMessageId(), true);
                }
            });
        }
    }

    /**
     * Overload for callers such as the list screen, which stay open underneath the detail screen.
     */
    public static void goToAnnouncementDetailActivity(Context context, int messageId) {
        goToAnnouncementDetailActivity(context, messageId, false);
    }

    /**
     * When closeCurrentActivity is true, context must be an Activity because it is cast to finish
     * it.
     */
    public static void goToAnnouncementDetailActivity(final Context context, final int messageId, final boolean closeCurrentActivity) {
        // The dialog is shown on the calling thread before the worker starts, and it covers the
        // network wait.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Buffer handed to dealConnResult to collect any text for the user.
                final StringBuilder message = new StringBuilder();
                // The network request runs on this worker thread, not on the caller's thread.
                final ConnResult finalResult = AnnouncementConn.getMessageDetail(messageId);
                Runnable successRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // On the success path the result object is expected to be an
                        // AnnouncementContent.
                        AnnouncementContent announcementContent = (AnnouncementContent) finalResult.getResultObject();
                        Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                        intent.putExtra(FLAG_ANNOUNCEMENT_CONTENT, announcementContent);
                        context.startActivity(intent);
                        if(closeCurrentActivity) {
                            ((Activity)context).finish();
                        }
                    }
                };
                ConnUtil.dealConnResult(context, successRunnable, finalResult, message);
                // Text left in the buffer is shown as a toast, created through the common handler
                // rather than on this worker thread.
                if (message.length() > 0) {
                    Constants.getCommonHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The dialog is closed whether the request succeeded or failed.
                progressDialog.cancel();
            }
        }.start();
    }
}
