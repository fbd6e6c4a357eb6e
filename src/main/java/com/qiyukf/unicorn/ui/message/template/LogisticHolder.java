/*
 * Shows an order logistic card: a label, a title, a ListView of transport steps and an optional
 * action that opens a URL. One LogisticAdapter is created per holder in findViews and receives the
 * card's steps on every bind. Its getView reuses row views through a LogisticItemHolder kept as
 * the view tag. The first step is drawn highlighted, and the action container is hidden when the
 * card has no action.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.card.OrderLogisticCard;

import java.util.List;

public class LogisticHolder extends TemplateHolder {

    private TextView label;
    private TextView title;
    private ListView transportList;
    private View actionContainer;
    private TextView actionButton;

    /**
     * Created once in findViews, so findViews must run before bindContent uses it.
     */
    private LogisticAdapter adapter;


    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_logistic;
    }

    @Override
    protected final void findViews() {
        label = (TextView) findView(R.id.ysf_tv_logistic_label);
        title = (TextView) findView(R.id.ysf_tv_logistic_title);
        transportList = (ListView) findView(R.id.ysf_lv_logistic_transport_info);
        actionContainer = findView(R.id.ysf_logistic_action_container);
        actionButton = (TextView) findView(R.id.ysf_tv_logistic_action);

        adapter = new LogisticAdapter();
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        final OrderLogisticCard card = (OrderLogisticCard) message.getAttachment();
        this.label.setText(card.getLabel());
        this.title.setText(card.getTitle().getLabel());
        // The steps list is set by reference, not copied. setAdapter is called again on each bind,
        // which makes the ListView reload its rows from the new steps.
        this.adapter.setItems(card.getSteps());
        this.transportList.setAdapter(adapter);
        // Visibility is set in both branches, so a reused holder always matches the current card.
        if (card.getAction() != null) {
            actionContainer.setVisibility(View.VISIBLE);

            actionButton.setText(card.getAction().getName());
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(card.getAction().getTarget());
                }
            });
        } else {
            actionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Row adapter over the steps list. The count and items come straight from the list given to
     * setItems, so setItems must be called before the adapter is attached.
     */
    private static final class LogisticAdapter extends BaseAdapter {

        private List<OrderLogisticCard.LogisticStep> items;

        public final void setItems(List<OrderLogisticCard.LogisticStep> items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LogisticItemHolder holder;
            // A row is inflated and its holder stored as the tag only when no recycled view is
            // supplied. A recycled row gets its holder back from the tag, so findViewById runs
            // once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ysf_message_item_logistic_item, null);
                holder = new LogisticItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LogisticItemHolder) convertView.getTag();
            }

            holder.bindInfo(items.get(position));
            // Highlight is applied on every bind, not only for new rows, so a recycled row that
            // was once first turns plain again at any other position.
            holder.setHighlighted(position == 0);

            return convertView;
        }

        /**
         * Keeps the icon, line and two text views of one logistic row.
         */
        private static final class LogisticItemHolder {

            private View icon;
            private View line;
            private TextView message;
            private TextView time;

            public LogisticItemHolder(View convertView) {
                this.icon = convertView.findViewById(R.id.ysf_iv_logistic_icon);
                this.line = convertView.findViewById(R.id.ysf_logistic_line);
                this.message = (TextView) convertView.findViewById(R.id.ysf_tv_logistic_transport_message);
                this.time = (TextView) convertView.findViewById(R.id.ysf_tv_logistic_transport_time);
            }

            public void bindInfo(OrderLogisticCard.LogisticStep step) {
                this.message.setText(step.getLogistic());
                this.time.setText(step.getTimestamp());
            }

            public void setHighlighted(boolean highlighted) {
                icon.setSelected(highlighted);

                int lineOffset = highlighted ? ScreenUtils.dpToPx(20) : 0;
                this.line.setPadding(0, lineOffset, 0, 0);

                // The selected state on the icon and texts lets state-based resources draw the
                // highlight.
                this.message.setSelected(highlighted);
                this.time.setSelected(highlighted);
            }
        }
    }
}
