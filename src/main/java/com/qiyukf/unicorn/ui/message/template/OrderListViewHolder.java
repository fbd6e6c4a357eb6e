/*
 * Renders an order-list card message as a list of order headers, each followed by its goods, and
 * sends a goods template message back to the session when a goods row is tapped. When the card has
 * an action and at least three orders, an action link opens a bottom popup holding a
 * pull-to-load-more list seeded with the card's orders. Loading more sends a link request built
 * from the current query target and params. A request answered with code 200 sets awaitingOrders,
 * and the next matching custom notification appends its orders and replaces the query values for
 * the following page. The notification observer is registered when the popup opens and removed
 * when it is dismissed, and dismissal also clears awaitingOrders.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.Observer;
import com.qiyukf.nimlib.sdk.RequestCallbackWrapper;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgServiceObserve;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.attachment.custom.ActionAttachment;
import com.qiyukf.unicorn.attachment.custom.LinkAttachment;
import com.qiyukf.unicorn.attachment.custom.ParsedTemplateAttachment;
import com.qiyukf.unicorn.template.card.OrderListCard;
import com.qiyukf.unicorn.template.message.GoodsTemplate;
import com.qiyukf.unicorn.session.RequestService;
import com.qiyukf.unicorn.util.ToastUtils;
import com.qiyukf.unicorn.widget.pulltorefresh.PullToRefreshLayout;
import com.qiyukf.unicorn.widget.pulltorefresh.PullableListView;

import java.util.ArrayList;
import java.util.List;

public class OrderListViewHolder extends TemplateHolder implements View.OnClickListener,
        AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, PullToRefreshLayout.OnLoadMoreListener {

    private TextView labelView;
    private ListView listView;
    private View actionContainer;
    private TextView actionView;
    private PopupWindow popupWindow;
    private ImageView closeButton;
    private PullToRefreshLayout refreshLayout;
    private PullableListView popupListView;
    /**
     * True only between a load-more request answered with code 200 and either the next accepted
     * notification or the popup's dismissal. While it is false the notification observer ignores
     * everything, so notifications that arrive without a pending request never append orders.
     */
    private boolean awaitingOrders;

    /**
     * The inline list in the bubble uses adapter. The popup list uses popupAdapter, which is
     * created on the first open, reused after that, and reset to the card's own orders on every
     * open.
     */
    private OrderListAdapter adapter;
    private OrderListAdapter popupAdapter;
    /**
     * Target and params for the next page request. They are seeded from the card's action when the
     * popup opens and replaced by each notification that delivers more orders.
     */
    private String queryKey;
    private String queryToken;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_order_list;
    }

    @Override
    protected final void findViews() {
        labelView = (TextView) findView(R.id.ysf_tv_order_list_label);
        listView = (ListView) findView(R.id.ysf_lv_order_list);
        actionContainer = findView(R.id.ysf_order_list_action_container);
        actionView = (TextView) findView(R.id.ysf_tv_order_list_action);

        // Created once per holder; bindContent refills it for whichever message the view is bound
        // to.
        adapter = new OrderListAdapter();
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        // The attachment of any message bound to this holder must be an OrderListCard, or this
        // cast throws.
        OrderListCard attachment = (OrderListCard) message.getAttachment();

        labelView.setText(attachment.getLabel());

        adapter.setOrders(attachment.getItems());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Counts orders, not rows. For example, two orders with an action hide the link, while
        // three orders with an action show it.
        if (attachment.getAction() != null && attachment.getItems().size() >= 3) {
            actionContainer.setVisibility(View.VISIBLE);
            actionView.setText(attachment.getAction().getLabel());
            actionView.setOnClickListener(this);
        } else {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the action link and the popup's close button, and they are told
        // apart by view identity.
        if (v == actionView) {
            // Nothing opens when the event listener disallows sending, because tapping a goods row
            // in the popup sends a message.
            if (!getMsgAdapter().getEventListener().isAllowSendMessage()) {
                return;
            }

            popupWindow = new PopupWindow(context);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            // 80% of the screen height, truncated to int; for example, a 2000px screen gives
            // 1600px.
            popupWindow.setHeight((int) (ScreenUtils.getScreenHeight() * 0.80));
            View contentView = LayoutInflater.from(context).inflate(R.layout.ysf_message_order_list_popup_window,
                    null);
            popupWindow.setContentView(contentView);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(this);
            popupWindow.setAnimationStyle(R.style.ysf_dialog_window_animation_style);
            // Casts context to Activity, so this holder only works with an Activity context. The
            // popup is anchored at the bottom of the window's content view.
            Activity activity = (Activity) context;
            View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            popupWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            // A new PopupWindow is built on every open, so these fields are re-pointed at the
            // views of the latest popup.
            closeButton = (ImageView) popupWindow.getContentView().findViewById(R.id.ysf_iv_order_list_close);
            refreshLayout =
                    (PullToRefreshLayout) popupWindow.getContentView().findViewById(R.id.ysf_ptr_layout_order_list);
            popupListView = (PullableListView) popupWindow.getContentView().findViewById(R.id.ysf_lv_order_list);
            closeButton.setOnClickListener(this);
            popupListView.setOnItemClickListener(this);

            // Seeds the query from the card's own action. The action is non-null here because the
            // link is shown only when one exists.
            OrderListCard attachment = (OrderListCard) message.getAttachment();
            queryKey = attachment.getAction().getTarget();
            queryToken = attachment.getAction().getParams();
            if (popupAdapter == null) {
                popupAdapter = new OrderListAdapter();
            }
            popupAdapter.setOrders(attachment.getItems());
            popupListView.setAdapter(popupAdapter);
            popupListView.setCanLoadMore(true);

            refreshLayout.setOnLoadMoreListener(this);

            // Paired with the unregister in onDismiss, so the observer is active only while a
            // popup is open.
            observeNotifications(true);

            getMsgAdapter().getEventListener().onPopupShown();
        } else if (v == closeButton) {
            // Dismissing triggers onDismiss, which stops observing and clears any pending request.
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        observeNotifications(false);
        awaitingOrders = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GoodsTemplate.GoodsTemplateData selectedGoods = (GoodsTemplate.GoodsTemplateData) parent.getAdapter()
                .getItem(position);
        GoodsTemplate attachment = new GoodsTemplate();
        attachment.setData(selectedGoods);

        ActionAttachment mediator = new ActionAttachment();
        mediator.setTarget(selectedGoods.getTarget());
        mediator.setParams(selectedGoods.getParams());
        mediator.setTemplate(attachment.toJsonObject());
        attachment.setTemplate(mediator);

        IMMessage goodsMessage = MessageBuilder.createCustomMessage(message.getSessionId(), SessionTypeEnum.Ysf,
                attachment);
        getMsgAdapter().getEventListener().sendMessage(goodsMessage);

        // Only a tap in the popup closes the popup; inline taps leave the bubble as it is.
        if (parent == popupListView) {
            popupWindow.dismiss();
        }
    }

    @Override
    public final void onLoadMore() {
        if (UnicornCore.getSession().getSessionTime(message.getSessionId()) == 0) {
            refreshLayout.loadMoreFinish(1);
            ToastUtils.showToast("会话已关闭，无法加载");
            return;
        }

        LinkAttachment link = new LinkAttachment();
        link.setTarget(queryKey);
        link.setParams(queryToken);
        // The callback only records whether to wait for a reply. The orders themselves arrive
        // later through notificationObserver.
        RequestService.sendRequest(link, message.getSessionId(), false).setCallback(
                new RequestCallbackWrapper() {
                    @Override
                    public void onResult(int code, Object result, Throwable exception) {
                        // Any other code ends the load-more state with code 1 and leaves nothing
                        // pending.
                        if (code == 200) {
                            awaitingOrders = true;
                        } else {
                            awaitingOrders = false;
                            refreshLayout.loadMoreFinish(1);
                        }
                    }
                });
    }

    /**
     * Registers or unregisters the shared notificationObserver with the SDK's message observer
     * service.
     */
    private void observeNotifications(boolean observe) {
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, observe);
    }

    /**
     * Adapter
     */

    private final static class OrderListAdapter extends BaseAdapter {

        /**
         * A flat list that mixes OrderListItem headers with GoodsTemplateData rows, each order
         * followed by its goods. For example, orders A (2 goods) and B (1 goods) give [A, g1, g2,
         * B, g3].
         */
        private List<Object> items;

        private OrderListAdapter() {
            items = new ArrayList<>();
        }

        /**
         * Replaces all rows; used when binding the card and when a popup opens.
         */
        public final void setOrders(List<OrderListCard.OrderListItem> orders) {
            items.clear();
            appendOrders(orders);
        }

        /**
         * Appends after the existing rows, so a new page continues the same flat list. Each
         * order's getGoods must be non-null, or the inner loop throws.
         */
        public final void appendOrders(List<OrderListCard.OrderListItem> orders) {
            OrderListCard.OrderListItem header;
            for (int i = 0; i < orders.size(); i++) {
                header = orders.get(i);
                items.add(header);

                List<GoodsTemplate.GoodsTemplateData> goodsList = header.getGoods();
                for (GoodsTemplate.GoodsTemplateData goods : goodsList) {
                    items.add(goods);
                }
            }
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
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Must match the two values returned by getItemViewType, so that ListView only
            // recycles a convertView of the same type and the tag casts in getView hold.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 0 is a header and type 1 is a goods row.
            if (items.get(position) instanceof OrderListCard.OrderListItem) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final boolean isEnabled(int position) {
            // Headers are disabled, so ListView does not deliver item clicks for them.
            return items.get(position) instanceof GoodsTemplate.GoodsTemplateData;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Header rows get no top padding and no divider only at position 0. A goods row hides
            // its divider when it is the last row. Otherwise the divider runs full width before
            // the next order's header and is inset 10dp between goods of the same order. For [A,
            // g1, g2, B, g3], g1 is inset, g2 is full width and g3 has no divider.
            switch (getItemViewType(position)) {
                case 0:
                    OrderHeaderViewHolder holder;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.ysf_message_item_order_list_order_header, null);
                        holder = new OrderHeaderViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (OrderHeaderViewHolder) convertView.getTag();
                    }
                    holder.bindHeader((OrderListCard.OrderListItem) items.get(position));
                    holder.setContentTopPadding(position == 0);
                    break;
                case 1:
                    GoodsViewHolder goodsHolder;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.ysf_message_item_order_list_goods_item, null);
                        goodsHolder = new GoodsViewHolder(convertView);
                        convertView.setTag(goodsHolder);
                    } else {
                        goodsHolder = (GoodsViewHolder) convertView.getTag();
                    }
                    goodsHolder.bindItem(((GoodsTemplate.GoodsTemplateData) items.get(position)));
                    goodsHolder.hideDivider(position == items.size() - 1);
                    if (position < items.size() - 1 && items.get(position + 1) instanceof OrderListCard.OrderListItem) {
                        goodsHolder.setDividerPadding(0);
                    } else {
                        goodsHolder.setDividerPadding(ScreenUtils.dpToPx(10.0f));
                    }
                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Caches the header's views in the row's tag so recycled rows skip lookups.
         */
        private final static class OrderHeaderViewHolder {
            private View contentView;
            private View dividerView;
            private TextView shopNameView;
            private TextView stateView;

            public OrderHeaderViewHolder(View convertView) {
                contentView = convertView.findViewById(R.id.ysf_order_list_order_header_content);
                dividerView = convertView.findViewById(R.id.ysf_order_list_header_divider);
                shopNameView = (TextView) convertView.findViewById(R.id.ysf_tv_order_shop_name);
                stateView = (TextView) convertView.findViewById(R.id.ysf_tv_order_state);
            }

            public final void bindHeader(OrderListCard.OrderListItem header) {
                shopNameView.setText(header.getName());
                stateView.setText(header.getStatus());
            }

            /**
             * The first header sits flush with no divider. Every later header gets a 10dp top
             * padding and a visible divider to separate it from the previous order.
             */
            public final void setContentTopPadding(boolean isFirst) {
                contentView.setPadding(0, isFirst ? 0 : ScreenUtils.dpToPx(10.0f), 0, 0);
                dividerView.setVisibility(isFirst ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * The goods content is bound by GoodsHolder.GoodsViews; this holder adds only the divider
         * control.
         */
        private final static class GoodsViewHolder {
            private GoodsHolder.GoodsViews goodsContent;
            private View divider;

            public GoodsViewHolder(View convertView) {
                goodsContent = new GoodsHolder.GoodsViews(convertView);
                divider = convertView.findViewById(R.id.ysf_v_order_list_goods_divider);
            }

            public final void bindItem(GoodsTemplate.GoodsTemplateData goodsData) {
                goodsContent.bind(goodsData);
            }

            public final void hideDivider(boolean hide) {
                divider.setVisibility(hide ? View.GONE : View.VISIBLE);
            }

            public final void setDividerPadding(int padding) {
                divider.setPadding(padding, 0, padding, 0);
            }
        }
    }

    /**
     * notification
     */

    private Observer<CustomNotification> notificationObserver = new Observer<CustomNotification>() {
        // Accepts only a notification that arrives while a request is pending, has the Ysf session
        // type, and carries a ParsedTemplateAttachment. awaitingOrders is cleared before handling,
        // so each request consumes at most one notification.
        @Override
        public final void onEvent(CustomNotification notification) {
            if (!awaitingOrders || notification.getSessionType() != SessionTypeEnum.Ysf
                    || !(notification.getAttachment() instanceof ParsedTemplateAttachment)) {
                return;
            }

            awaitingOrders = false;

            OrderListCard attachment = ((ParsedTemplateAttachment) notification.getAttachment())
                    .getParsedTemplate();
            // A missing card, a missing action or an empty order list ends paging: load-more is
            // disabled and the load finishes with code 2.
            if (attachment == null || attachment.getAction() == null || attachment.getItems().isEmpty()) {
                popupListView.setCanLoadMore(false);
                refreshLayout.loadMoreFinish(2);
                return;
            }

            // Takes the next page's query from this page's action before the rows are appended and
            // the list is refreshed.
            queryKey = attachment.getAction().getTarget();
            queryToken = attachment.getAction().getParams();
            popupAdapter.appendOrders(attachment.getItems());
            popupAdapter.notifyDataSetChanged();
            refreshLayout.loadMoreFinish(0);
        }
    };
}
