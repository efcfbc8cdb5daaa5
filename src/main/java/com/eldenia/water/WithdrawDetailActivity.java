/*
 * Shows the user's money log as a paged list. onCreate wires a scroll listener that requests the
 * next page near the bottom, and loadMoneyLog posts the request, parses the rows and hands them to
 * the adapter on the UI thread. The scroll listener, loadMoneyLog and the network callbacks share
 * the paging state. currentPage is advanced before an append and stepped back when that page
 * fails, nextItem carries the server's cursor into the next request, hasMore stops further loads,
 * and isLoading keeps at most one request in flight. An empty result, or a failed first load,
 * shows the empty view instead of the list.
 */
package com.eldenia.water;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldenia.water.network.ApiCallback;
import com.eldenia.water.network.ApiEndpoints;
import com.eldenia.water.network.ApiRequestParams;
import com.eldenia.water.network.EncryptedApiClient;
import com.eldenia.water.user.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现明细页面（RecyclerView 真分页）
 *
 * <p>接口：POST {@link ApiEndpoints#COLLECT_LOGIN_MONEY_LOG}
 * <p>请求参数：user_id（必填）；page（可选，第 2 页起）；next_item（可选，来自上一页响应）
 * <p>响应 data.list：data[] 明细行、has_more、next_item
 */
public class WithdrawDetailActivity extends BaseActivity {

    private static final String TAG = "WithdrawDetailActivity";

    private RecyclerView rvList;
    private TextView tvEmpty;

    private final MoneyLogAdapter adapter = new MoneyLogAdapter();
    /**
     * One-based page number; page 1 is requested without a page parameter.
     */
    private int currentPage = 1;
    /**
     * Cursor from the last successful response; null means none, and the literal text "null" is
     * also treated as none.
     */
    private String nextItem;
    /**
     * Starts true so the first scroll can load; after that it is set only from a successful
     * response.
     */
    private boolean hasMore = true;
    /**
     * True from the start of a request until the UI thread runs the clear posted by the callback.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        rvList = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);

        rvList.setLayoutManager(new LinearLayoutManager(this));
        rvList.setAdapter(adapter);
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load.
                if (dy <= 0) {
                    return;
                }
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (!(lm instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
                int total = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // An empty adapter never triggers paging, so an empty first page stops further
                // loads here.
                if (isLoading || !hasMore || total <= 0) {
                    return;
                }
                // 距离列表底部 3 条内继续拉取下一页
                if (lastVisible >= total - 3) {
                    // Example: with 20 rows loaded, a last visible position of 17 or more (17 >=
                    // 20 - 3) requests the next page.
                    loadMoneyLog(true);
                }
            }
        });

        loadMoneyLog(false);
    }

    /**
     * @param append true=追加下一页；false=刷新清空列表
     */
    private void loadMoneyLog(boolean append) {
        // Checked before isLoading, so a missing user id shows the message and the empty view even
        // while a load is running.
        String userId = new UserSessionManager(this).getUserId();
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "登录信息错误，请重新登录", Toast.LENGTH_SHORT).show();
            showEmpty();
            return;
        }
        if (isLoading) {
            return;
        }
        // A refresh resets the page, cursor and hasMore and clears the list before the request, so
        // the list stays empty while it loads.
        if (!append) {
            currentPage = 1;
            hasMore = true;
            nextItem = null;
            adapter.submit(new ArrayList<>());
        } else if (!hasMore) {
            return;
        } else {
            // Incremented before the request so the page parameter names the page being asked for;
            // each failure path on an append decrements it.
            currentPage++;
        }

        isLoading = true;
        ApiRequestParams params = new ApiRequestParams().put("user_id", userId);
        // Example: the first append moves currentPage from 1 to 2 and sends page=2, while a
        // refresh sends no page at all.
        if (currentPage > 1) {
            params.put("page", String.valueOf(currentPage));
        }
        if (!TextUtils.isEmpty(nextItem) && !"null".equals(nextItem)) {
            params.put("next_item", nextItem);
        }

        EncryptedApiClient.post(ApiEndpoints.COLLECT_LOGIN_MONEY_LOG, params, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Parsing runs on the thread the client calls back on; every view change and
                    // every change to paging state is posted to the UI thread.
                    JSONObject root = new JSONObject(response);
                    int code = root.optInt("code", 0);
                    // Any code other than 1, including a missing code (which defaults to 0), is
                    // treated as an error and its msg is shown.
                    if (code != 1) {
                        String msg = root.optString("msg", "请求失败");
                        runOnUiThread(() -> {
                            Toast.makeText(WithdrawDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // Rows already loaded stay visible after a failed page; the empty view
                            // appears only when the list has nothing in it.
                            if (adapter.getItemCount() == 0) {
                                showEmpty();
                            }
                            // The page that failed is asked for again on the next scroll.
                            if (append) {
                                currentPage--;
                            }
                        });
                        // Returning here still runs the finally block, which clears isLoading.
                        return;
                    }

                    // Each level is optional: a missing data, list or data array gives zero rows
                    // and hasMore false instead of an exception.
                    JSONObject data = root.optJSONObject("data");
                    JSONObject list = data == null ? null : data.optJSONObject("list");
                    JSONArray dataArray = list == null ? null : list.optJSONArray("data");
                    boolean responseHasMore = list != null && list.optBoolean("has_more", false);
                    String responseNextItem = null;
                    if (list != null && list.has("next_item")) {
                        // opt returns JSON null as an object whose text is "null", which the check
                        // below turns into no cursor, the same as an empty value.
                        Object next = list.opt("next_item");
                        if (next != null) {
                            responseNextItem = String.valueOf(next);
                        }
                    }
                    if (TextUtils.isEmpty(responseNextItem) || "null".equals(responseNextItem)) {
                        responseNextItem = null;
                    }

                    final List<MoneyLogItem> newItems = new ArrayList<>();
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.optJSONObject(i);
                            // Entries that are not JSON objects are skipped rather than failing
                            // the whole page.
                            if (item == null) {
                                continue;
                            }
                            MoneyLogItem log = new MoneyLogItem();
                            log.money = item.optString("money", "0.00");
                            log.before = item.optString("before", "");
                            log.after = item.optString("after", "");
                            log.memo = item.optString("memo", "");
                            // Read as seconds, per the multiplication by 1000 in onBindViewHolder;
                            // 0 when absent, which shows no time.
                            log.createTime = item.optLong("createtime", 0L);
                            newItems.add(log);
                        }
                    }

                    // Example: has_more true with an empty page and no cursor gives false, so such
                    // a page cannot keep the list requesting more. has_more false always gives
                    // false.
                    final boolean finalHasMore = responseHasMore && (responseNextItem != null || !newItems.isEmpty());
                    final String finalNextItem = responseNextItem;
                    runOnUiThread(() -> {
                        if (append) {
                            adapter.append(newItems);
                        } else {
                            adapter.submit(newItems);
                        }
                        nextItem = finalNextItem;
                        hasMore = finalHasMore;
                        // Uses the adapter's total, so an empty appended page keeps the existing
                        // rows visible.
                        if (adapter.getItemCount() == 0) {
                            showEmpty();
                        } else {
                            rvList.setVisibility(RecyclerView.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "money_log解析失败", e);
                    runOnUiThread(() -> {
                        // A parse failure shows no toast. On a refresh it shows the empty view; on
                        // an append it steps the page back and leaves the loaded rows alone.
                        if (!append) {
                            showEmpty();
                        } else {
                            currentPage--;
                        }
                    });
                } finally {
                    // Cleared whether parsing succeeds or fails, so later scrolls can load again. It
                    // is cleared on the UI thread after the update posted above, which applies the
                    // cursor and hasMore first.
                    runOnUiThread(() -> isLoading = false);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A network failure handles the page like a parse failure but also shows a toast.
                // The two posts run in order, so the rollback happens before isLoading clears.
                runOnUiThread(() -> {
                    Toast.makeText(WithdrawDetailActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    if (!append) {
                        showEmpty();
                    } else {
                        currentPage--;
                    }
                });
                runOnUiThread(() -> isLoading = false);
            }
        });
    }

    private void showEmpty() {
        rvList.setVisibility(RecyclerView.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /** money_log 单条明细 */
    private static class MoneyLogItem {
        String money;
        String before;
        String after;
        String memo;
        long createTime;
    }

    /**
     * Keeps its own copy of the rows: submit replaces them with a full refresh notification, and
     * append adds to the end and notifies only the inserted range.
     */
    private static class MoneyLogAdapter extends RecyclerView.Adapter<MoneyLogAdapter.VH> {
        private final List<MoneyLogItem> items = new ArrayList<>();
        /**
         * One formatter per adapter, used only on the UI thread from onBindViewHolder.
         */
        private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        void submit(List<MoneyLogItem> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        void append(List<MoneyLogItem> list) {
            // An empty append changes nothing and sends no notification.
            if (list == null || list.isEmpty()) {
                return;
            }
            // Taken before addAll so the inserted range starts at the old size; for example, 20
            // rows plus 10 new ones notifies positions 20 to 29.
            int start = items.size();
            items.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            // Rows are built in code as index, memo, money and time; money and time each sit 12dp
            // after the previous view.
            LinearLayout row = new LinearLayout(c);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = dp(c, 16);
            int padV = dp(c, 14);
            row.setPadding(pad, padV, pad, padV);

            TextView idx = text(c, "#666666", 13);
            TextView memo = text(c, "#333333", 14);
            // Zero width with weight 1 gives the memo all leftover width, so a long memo is
            // ellipsized instead of pushing money and time off the row.
            memo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            memo.setEllipsize(TextUtils.TruncateAt.END);
            TextView money = text(c, "#333333", 14);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mp.setMarginStart(dp(c, 12));
            money.setLayoutParams(mp);
            TextView time = text(c, "#999999", 12);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.setMarginStart(dp(c, 12));
            time.setLayoutParams(tp);

            row.addView(idx);
            row.addView(memo);
            row.addView(money);
            row.addView(time);
            return new VH(row, idx, memo, money, time);
        }

        private static TextView text(Context c, String color, float sp) {
            TextView v = new TextView(c);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            v.setTextColor(Color.parseColor(color));
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            v.setMaxLines(1);
            v.setGravity(Gravity.CENTER);
            return v;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            MoneyLogItem item = items.get(position);
            // Even positions are white and odd positions light grey, so alternate rows are shaded.
            holder.itemView.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#FFFFFF" : "#F7F7F7"));
            // The displayed index is one-based, so position 0 shows 1.
            holder.index.setText(String.valueOf(position + 1));
            // A memo containing the withdrawal keyword marks the row as an outflow, shown with a
            // minus sign in red; every other row gets a plus sign in green.
            boolean withdraw = item != null && item.memo != null && item.memo.contains("提现");
            holder.memo.setText(item == null ? "" : item.memo);
            holder.money.setText((withdraw ? "-" : "+") + (item == null || item.money == null ? "0.00" : item.money));
            holder.money.setTextColor(withdraw ? holder.colorRed : holder.colorGreen);
            // createTime is in seconds and is multiplied by 1000 for Date; zero or negative values
            // show an empty time.
            holder.time.setText(item == null || item.createTime <= 0 ? "" : fmt.format(new Date(item.createTime * 1000L)));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static int dp(Context c, int v) {
            // The cast truncates; for example, 16dp at a density of 2.625 gives 42 pixels.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
        }

        static class VH extends RecyclerView.ViewHolder {
            final TextView index;
            final TextView memo;
            final TextView money;
            final TextView time;
            /**
             * Colors are parsed once per holder instead of on each bind.
             */
            final int colorRed = Color.parseColor("#FF3B30");
            final int colorGreen = Color.parseColor("#07C160");

            VH(View itemView, TextView index, TextView memo, TextView money, TextView time) {
                super(itemView);
                this.index = index;
                this.memo = memo;
                this.money = money;
                this.time = time;
            }
        }
    }
}
