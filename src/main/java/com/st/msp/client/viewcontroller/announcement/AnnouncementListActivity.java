/*
 * Lists announcements of one message type, filtered by the search box text, in pages of
 * AnnouncementConn.DEAULT_QUERY_COUNT. announcementLoad fetches the first page on a worker thread.
 * If that page is full, it attaches a ListViewDynamicLoad whose runnable fetches later pages from
 * the loader's start index and appends them to announcementData. The adapter stores only a row
 * count and reads rows from the shared announcementData by position, so that count must be reset
 * after every append. Tapping a row reads the message id from the row's tag and opens the detail
 * screen.
 */
package com.st.msp.client.viewcontroller.announcement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.st.msp.client.R;
import com.st.msp.client.bean.AnnouncementContent;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.conn.AnnouncementConn;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.ListViewDynamicLoad;
import com.st.msp.client.viewcontroller.CommonActivity;
import com.st.msp.client.viewcontroller.CommonWidgetInit;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListActivity extends CommonActivity {

    /**
     * Intent extra key for the message type, which serves both as the screen title and as the
     * query filter.
     */
    public static final String FLAG_MESSAGETYPE = "messageType";

    /**
     * Backing list shared with the adapter: each first-page load replaces it, and later pages are
     * appended to it.
     */
    private List<AnnouncementContent> announcementData;

    private ListView announcement_listview;

    private TextView load_announcement_info;

    private String messageType;

    private AnnouncementAdapter announcementAdapter;

    /**
     * Read from worker threads each time a query is built.
     */
    EditText queryConditionEditText;

    /**
     * The activity itself, kept for use inside the anonymous classes and the adapter.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.announcement_list);
        context = this;
        messageType = getIntent().getStringExtra(FLAG_MESSAGETYPE);
        CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
        CommonWidgetInit.setCommonTitle(this, messageType);
        announcementInit();
    }

    private void announcementInit() {
        announcementData = new ArrayList<AnnouncementContent>();
        announcement_listview = (ListView) findViewById(R.id.listview);
        load_announcement_info = (TextView) findViewById(R.id.load_announcement_info);
        queryConditionEditText = (EditText) findViewById(R.id.search_condition);
        ImageButton searchExecute = (ImageButton) findViewById(R.id.execute);
        searchExecute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search reruns the first-page query with the current text and hides the list; the
                // final post shows it again on success.
                announcementLoad();
                announcement_listview.setVisibility(View.GONE);
            }
        });

        announcementLoad();
        announcement_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // getView stores the message id as the row tag; a row with no tag is ignored.
                Integer messageId = (Integer) view.getTag();
                if (messageId != null) {
                    AnnouncementDetailActivity.goToAnnouncementDetailActivity(context, messageId);
                }
            }
        });
    }

    private void announcementLoad() {
        load_announcement_info.setText(R.string.loading_announcement);
        new Thread() {
            @Override
            public void run() {
                // The search text is captured once, when this first-page load starts.
                String queryConditionString = queryConditionEditText.getText().toString();
                final StringBuilder message = new StringBuilder();
                // The first page always starts at index 0.
                final ConnResult finalResult = AnnouncementConn.queryMessageList(messageType, queryConditionString, 0, AnnouncementConn.DEAULT_QUERY_COUNT);
                Runnable successRunnable = new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // Replacing the list drops rows from any earlier search, so old and new
                        // results never mix.
                        announcementData = (List<AnnouncementContent>) finalResult.getResultObject();
                        // A full first page means more items may follow
                        if (announcementData.size() == AnnouncementConn.DEAULT_QUERY_COUNT) {
                            // For example, with a page size of 20 a first page of 20 rows installs
                            // the loader, while 19 rows means the end was reached and no loader is
                            // attached.
                            final ListViewDynamicLoad listViewDynamicLoad = new ListViewDynamicLoad(context,
                                    announcement_listview, AnnouncementConn.DEAULT_QUERY_COUNT);
                            Runnable doLoadRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Each further page rereads the search text and starts at the
                                    // loader's current start index.
                                    final ConnResult connResult = AnnouncementConn.queryMessageList(
                                            messageType,
                                            queryConditionEditText.getText().toString(),
                                            listViewDynamicLoad.getStartIndex(), AnnouncementConn.DEAULT_QUERY_COUNT);
                                    final StringBuilder message = new StringBuilder();
                                    Runnable successRunnable = new Runnable() {
                                        @SuppressWarnings("unchecked")
                                        @Override
                                        public void run() {
                                            List<AnnouncementContent> resultList = (List<AnnouncementContent>) connResult
                                                    .getResultObject();
                                            // The start index follows the list size; after two
                                            // pages of 20 rows the next request starts at 40.
                                            if (resultList.size() > 0) {
                                                announcementData.addAll(resultList);
                                                listViewDynamicLoad.setStartIndex(announcementData.size());
                                                listViewDynamicLoad.doHasMoreContent();
                                            } else {
                                                // An empty page marks the end, so the user gets a
                                                // message and the loader stops offering more.
                                                message.append(getString(R.string.result_list_is_zero));
                                                listViewDynamicLoad.doNoMoreContent();
                                            }
                                        }
                                    };
                                    boolean isSuccess = ConnUtil.dealConnResult(context, successRunnable, connResult, message);
                                    // On failure the loader is told and the adapter count stays
                                    // unchanged.
                                    if (!isSuccess) {
                                        listViewDynamicLoad.doLoadContentFailed();
                                    } else {
                                        Constants.getCommonHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // getCount returns this stored count rather than the
                                                // list size, so the new rows stay hidden until it is
                                                // updated.
                                                announcementAdapter.setCount(announcementData.size());
                                                announcementAdapter.notifyDataSetChanged();
                                                // Clearing the loading flag only after the adapter
                                                // refresh lets the loader request the next page.
                                                listViewDynamicLoad.setLoading(false);
                                            }
                                        });
                                    }
                                }
                            };
                            listViewDynamicLoad.setDoLoadRunnable(doLoadRunnable);
                            // Arms the loader to fetch the second page.
                            listViewDynamicLoad.doHasMoreContent();
                        }
                    }
                };
                // The returned success flag, not the message buffer, decides which branch the
                // posted UI update takes.
                final boolean isSuccess = ConnUtil.dealConnResult(context, successRunnable, finalResult, message);
                Constants.getCommonHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            // Each successful load builds a new adapter sized to the current list.
                            announcementAdapter = new AnnouncementAdapter(announcementData.size());
                            announcement_listview.setAdapter(announcementAdapter);
                            announcement_listview.setVisibility(View.VISIBLE);
                        } else {
                            announcement_listview.setVisibility(View.GONE);
                            if (message.length() > 0) {
                                // Prefers the specific message from dealConnResult and falls back
                                // to a generic failure text.
                                load_announcement_info.setText(message);
                            } else {
                                load_announcement_info.setText(R.string.get_data_failed);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Minimal adapter: getItem returns null and getItemId returns 0, and rows are built from
     * announcementData by position.
     */
    class AnnouncementAdapter extends BaseAdapter {

        /**
         * Rows shown; set apart from announcementData and must be kept equal to its size.
         */
        private int count;

        public AnnouncementAdapter(int count) {
            this.count = count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view and inflates a new one only when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.announcement_childs_item, null);
            }

            AnnouncementContent announcementContent = announcementData.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(announcementContent.getTitle());
            // The message id stored here is what the item click listener reads back.
            convertView.setTag(announcementContent.getMessageId());
            return convertView;
        }
    }
}
